/*
 * Shows the signed-in user's email with a logout button, and logs the user out either after a
 * background sync or at once. The button only opens a confirmation dialog. logoutBtnClicked starts
 * SyncBeforeLogout, which shows progress and syncs lists and costs off the main thread. On success
 * it calls performLogout; on failure it restores the button and shows an error dialog. forceLogout
 * skips the sync. Both paths need the view to exist and the host activity to be an AuthActivity,
 * because they touch the view and cast getActivity().
 */
package com.draletro.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.dialogs.AuthDialogFragment;
import com.draletro.library.R;
import com.draletro.settings.UserAccountManager;
import com.draletro.sync.SyncLogic;
import com.draletro.ui.auth.AuthActivity;

public class ProfileFragment extends Fragment {
    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must carry a "username" entry, since getArguments() is dereferenced without a
        // check.
        email = getArguments().getString("username");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_profile, container, false);
        ((TextView) v.findViewById(R.id.email)).setText(email);
        v.findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutPressed();
            }
        });
        return v;
    }

    public void logoutBtnClicked() {
        new SyncBeforeLogout().execute();
    }

    // region logout
    private void performLogout() {
        // Signs out, wipes the user's local data, then seeds a default list; seeding after the
        // clear keeps the new list out of what is cleared. finish() ends the host activity last,
        // after the data work is done.
        UserAccountManager.logout(getActivity());
        DatabaseAccessor.clearUserData(getActivity(), true);
        DatabaseAccessor.Logic.createDefaultList(getActivity());
        getActivity().finish();
    }

    private void logoutPressed() {
        AuthDialogFragment.showDialog(R.id.dlg_continue_logout, getFragmentManager(), this);
    }

    public void forceLogout() {
        showProgressLoggingOut(true);
        performLogout();
    }

    private void showProgressLoggingOut(boolean show) {
        getView().findViewById(R.id.logout_btn).setVisibility(show ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.progressContainer).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class SyncBeforeLogout extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((AuthActivity) getActivity()).startProgress();
            ProfileFragment.this.showProgressLoggingOut(true);
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            return SyncLogic.forceSyncListsAndCosts(getActivity());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ((AuthActivity) getActivity()).endProgress();
            if (success) {
                performLogout();
            } else {
                ProfileFragment.this.showProgressLoggingOut(false);
                AuthDialogFragment.showDialog(R.id.dlg_error_while_logout, ProfileFragment.this.getFragmentManager(), ProfileFragment.this);
            }
        }
    }
}
