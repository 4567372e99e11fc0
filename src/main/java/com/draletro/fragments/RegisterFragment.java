/*
 * Sign-up screen: collects an email and a password entered twice, checks them locally, then
 * registers through ListHttpUtils inside SignUpTask. On success the account is stored with the
 * returned token, and the user goes either to sharing a pending list or to all lists, based on the
 * "Param_ShareAfterLoginListId" argument; that argument is also passed on when the user switches
 * to LoginActivity. While a request is pending, both buttons are disabled, the register button is
 * replaced by a progress view, and the host activity's progress runs. The host must be an
 * AuthActivity, since every path casts getActivity() to it.
 */
package com.draletro.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draletro.dialogs.AuthDialogFragment;
import com.draletro.library.R;
import com.draletro.settings.UserAccountManager;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.SignUpInEntity;
import com.draletro.ui.ShareListActivity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.ui.auth.AuthActivity;
import com.draletro.ui.auth.LoginActivity;
import com.draletro.util.Navigation;

public class RegisterFragment extends Fragment {
    /**
     * Server error code that onRegistered maps to the account-exists dialog, as opposed to the
     * generic wrong-email error used for other nonzero codes.
     */
    private static final int ACCOUNT_EXISTS_ERROR = 120;

    private EditText emailView, passwordView, passwordRepeatView;
    private Button registerBtn, loginBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and the SignUpTask callbacks bound to it,
        // across configuration changes; the view fields are reassigned in each onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_register, container, false);

        emailView = (EditText) v.findViewById(R.id.email);
        passwordView = (EditText) v.findViewById(R.id.enter_pass);
        passwordRepeatView = (EditText) v.findViewById(R.id.repeat_pass);

        TextView headerView = (TextView) v.findViewById(R.id.header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.openBrowser(v.getContext(), getString(R.string.website_url));
            }
        });

        TextView headerUrlView = (TextView) v.findViewById(R.id.header_url);
        // The format string gets the site name, and Html.fromHtml renders any markup in it; both
        // this text and the header open website_url.
        headerUrlView.setText(Html.fromHtml(String.format(getString(R.string.you_will_be_able_to_sync_url), getString(R.string.website))));
        headerUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.openBrowser(v.getContext(), getString(R.string.website_url));
            }
        });

        registerBtn = (Button) v.findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failed checks only mark fields; the task starts only when every check passes.
                if (isFilledCorrectly()) {
                    startSignUpTask();
                }
            }
        });

        loginBtn = (Button) v.findViewById(R.id.enter_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });

        return v;
    }

    // region util
    private void enableButtons(boolean enabled) {
        loginBtn.setEnabled(enabled);
        registerBtn.setEnabled(enabled);
    }

    private boolean isFilledCorrectly() {
        boolean result = true;
        String emailString = emailView.getText().toString();
        String passwordString = passwordView.getText().toString();
        String passwordRepeatString = passwordRepeatView.getText().toString();
        boolean emailFilled = emailString.matches(".+@.+\\..+");
        // ".+" needs just one non-newline character, so a password made only of spaces counts as
        // filled.
        boolean passwordFilled = passwordString.matches(".+");
        boolean passwordRepeatFilled = passwordRepeatString.matches(".+");
        // Checks run bottom-up so the last requestFocus wins: if email and password are both
        // empty, both fields show errors and the email field keeps focus.
        if (!passwordRepeatFilled) {
            passwordRepeatView.setError(getString(R.string.hint_auth_empty_password));
            passwordRepeatView.requestFocus();
            result = false;
        }
        if (!passwordFilled) {
            passwordView.setError(getString(R.string.hint_auth_empty_password));
            passwordView.requestFocus();
            result = false;
        }
        if (!emailFilled) {
            emailView.setError(getString(R.string.hint_auth_wrong_email));
            emailView.requestFocus();
            result = false;
        }
        // Passwords are compared only when all three fields are filled; for example, "abc" and
        // "abd" clear both fields, flag both, and put focus back on the first password.
        if (result) {
            if (!passwordString.equals(passwordRepeatString)) {
                passwordRepeatView.setError(getString(R.string.hint_auth_different_passwords));
                passwordView.setError(getString(R.string.hint_auth_different_passwords));
                passwordRepeatView.setText(null);
                passwordView.setText(null);
                passwordView.requestFocus();
                result = false;
            }
        }
        return result;
    }
    // endregion

    // region LoginTask
    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // CLEAR_TOP reuses a LoginActivity already in the task, dropping the activities above it,
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // -1 means no list to share and is passed on unchanged, so LoginActivity gets the same
        // value this fragment received.
        intent.putExtra("Param_ShareAfterLoginListId",
                getArguments().getLong("Param_ShareAfterLoginListId", -1));
        // Passes the account manager's stored user name, not the email typed on this screen.
        intent.putExtra("username", UserAccountManager.getUserName(getActivity()));
        startActivity(intent);
    }
    // endregion

    // region SignUpTask
    private void startSignUpTask() {
        new SignUpTask().execute();
    }

    private class SignUpTask extends AsyncTask<Void, Void, Void> {
        private String mTicket;
        private String mError;
        private String userEmail;
        private String userPass;

        @Override
        protected void onPreExecute() {
            showProgressCreatingAcc(true);
            ((AuthActivity) getActivity()).startProgress();

            // Fields are read here on the UI thread, and doInBackground works from these copies
            // rather than the views.
            userEmail = emailView.getText().toString();
            userPass = passwordView.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Both callback branches undo the progress UI before showing a result; onResult
                // hands the entity to onRegistered.
                ListHttpUtils.registration(getActivity(), userEmail, userPass, new BaseRequestCallback<SignUpInEntity>() {
                    @Override
                    public void onError(Throwable th) {
                        th.printStackTrace();
                        showProgressCreatingAcc(false);
                        ((AuthActivity) getActivity()).endProgress();
                        AuthDialogFragment.showDialog(R.id.dlg_error, getFragmentManager(), RegisterFragment.this);
                    }

                    @Override
                    public void onResult(SignUpInEntity result) {
                        showProgressCreatingAcc(false);
                        ((AuthActivity) getActivity()).endProgress();
                        onRegistered(result);
                    }
                });
            } catch (Exception ex) {
                // Only an exception thrown synchronously by registration() is caught here; errors
                // that happen later go to onError. onPostExecute reports it.
                mError = String.valueOf(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // mError is set only by the catch in doInBackground; when it is null, the callback is
            // the one that ends progress.
            if (mError != null) {
                showProgressCreatingAcc(false);
                ((AuthActivity) getActivity()).endProgress();
                AuthDialogFragment.showDialog(R.id.dlg_error, getFragmentManager(), RegisterFragment.this);
            }
        }

        /**
         * Error code 0 with a token creates the account on the device. Error code 0 without a
         * token shows the account-exists dialog.
         * ACCOUNT_EXISTS_ERROR gets its own dialog, and any other code is shown as a bad email.
         */
        private void onRegistered(SignUpInEntity result) {
            if (result.getErrorCode() == 0) {
                mTicket = result.getToken();
                if (mTicket != null) {
                    ShopListStatistics.getInstance().authStatistics.userCreate();
                    Toast.makeText(getActivity(), R.string.hint_auth_success, Toast.LENGTH_LONG).show();
                    // The account is stored with the typed email and the returned token before
                    // either navigation intent starts.
                    UserAccountManager.createAccount(getActivity(), userEmail, mTicket);
                    // A list id of 0 or more sends the new user to share that list; the default -1
                    // opens the list screen with CLEAR_TOP.
                    long shareListId = getArguments().getLong("Param_ShareAfterLoginListId", -1);
                    if (shareListId >= 0) {
                        // share the list with such id
                        Intent intent = new Intent(getActivity(), ShareListActivity.class);
                        intent.putExtra("list_id", shareListId);
                        startActivity(intent);
                    } else {
                        // show all lists
                        Intent intent = new Intent(getActivity(), ShoppingListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    AuthDialogFragment.showDialog(R.id.dlg_auth_account_exists, getFragmentManager(), RegisterFragment.this);
                }
            } else if (result.getErrorCode() == ACCOUNT_EXISTS_ERROR) {
                AuthDialogFragment.showDialog(R.id.dlg_auth_account_exists, getFragmentManager(), RegisterFragment.this);
            } else {
                emailView.setError(getString(R.string.hint_auth_wrong_email));
                emailView.requestFocus();
            }
        }

        private void showProgressCreatingAcc(boolean show) {
            // Disabling both buttons blocks a second sign-up or a switch to login while the
            // request runs; passing false enables them again.
            enableButtons(!show);
            getView().findViewById(R.id.register_btn).setVisibility(show ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.progressContainer).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    // endregion
}
