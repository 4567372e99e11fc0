/*
 * Lets the user request a password reset for an email address, prefilled from the "username"
 * argument. The send button checks the address with a regex, then swaps the button for a progress
 * view and calls ListHttpUtils.restorePassword. Its callback restores the button and picks a
 * dialog from the outcome. recoveringSucceed finishes the host activity.
 */
package com.draletro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draletro.dialogs.AuthDialogFragment;
import com.draletro.library.R;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.BaseAnswerEntity;
import com.draletro.ui.auth.AuthActivity;

public class RecoverPassFragment extends Fragment {
    private String email;
    private EditText emailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps onCreate from running again after a configuration change, so
        // email keeps the first argument value while onCreateView prefills each new view with it.
        this.setRetainInstance(true);
        email = getArguments().getString("username");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_recover_password, container, false);

        emailView = (EditText) v.findViewById(R.id.email);
        emailView.setText(email);

        v.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPassRecoverBtnClicked();
            }
        });
        return v;
    }

    private void onPassRecoverBtnClicked() {
        final String emailString = emailView.getText().toString();
        boolean emailFilled = emailString.matches(".+@.+\\..+");
        if (!emailFilled) {
            emailView.setError(getString(R.string.hint_auth_wrong_email));
            emailView.requestFocus();
        } else {
            showProgress(true);
            ((AuthActivity) getActivity()).startProgress();
            ListHttpUtils.restorePassword(getActivity(), emailString, new BaseRequestCallback<BaseAnswerEntity>() {
                @Override
                public void onError(Throwable th) {
                    th.printStackTrace();
                    showProgress(false);
                    ((AuthActivity) getActivity()).endProgress();
                    AuthDialogFragment.showDialog(R.id.dlg_error, getFragmentManager(), RecoverPassFragment.this);
                }

                @Override
                public void onResult(BaseAnswerEntity result) {
                    showProgress(false);
                    ((AuthActivity) getActivity()).endProgress();
                    // Error code 0 means the request was accepted; any other code shows the
                    // failure dialog, which differs from dlg_error, used when onError receives a
                    // Throwable.
                    if (result.getErrorCode() == 0) {
                        AuthDialogFragment.showDialog(R.id.dlg_recovery_ok, getFragmentManager(), RecoverPassFragment.this);
                    } else {
                        AuthDialogFragment.showDialog(R.id.dlg_recovery_failed, getFragmentManager(), RecoverPassFragment.this);
                    }
                }
            });
        }
    }

    public void recoveringSucceed() {
        getActivity().finish();
    }

    private void showProgress(boolean show) {
        // getView() must be non-null, so this works only while the fragment's view exists.
        getView().findViewById(R.id.send_btn).setVisibility(show ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.progressContainer).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
