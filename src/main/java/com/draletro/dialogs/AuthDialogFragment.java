/*
 * Builds one of several app-titled alert dialogs, chosen by the int stored under DIALOG_ID in the
 * fragment arguments, and falls back to the plain DialogFragment dialog for any other id. Callers
 * go through the static showDialog, which replaces any dialog already tagged "auth_dialog", packs
 * the id with extra arguments and records the target fragment. Some OK buttons call back into that
 * target cast to ProfileFragment or RecoverPassFragment, so those ids need a target of the
 * matching type. The share-without-login id opens LoginActivity and hands on the list id found in
 * the arguments.
 */
package com.draletro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.ProfileFragment;
import com.draletro.fragments.RecoverPassFragment;
import com.draletro.library.R;
import com.draletro.ui.auth.LoginActivity;

public class AuthDialogFragment extends DialogFragment {

	/**
	 * Argument key for the dialog id; showDialog always writes it, and onCreateDialog reads it
	 * with getInt.
	 */
	public final static String DIALOG_ID = "dialog_id";
	/**
	 * The target fragment that showDialog sets; the fragment manager restores it when the
	 * fragment is recreated, and onCreate reads it again.
	 */
	private Fragment target;
	/**
	 * Read from the arguments on each onCreateDialog, so it matches the id used to build the
	 * current dialog.
	 */
	private int dialogId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		target = getTargetFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments are set only by showDialog; a fragment created any other way has none, and
		// this call then has nothing to read.
		dialogId = getArguments().getInt(DIALOG_ID);
		Dialog dialog;

		if (dialogId == R.id.dlg_auth_unauthorized) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_auth_unauthorized);
			// A null listener only dismisses the dialog when OK is pressed.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_auth_success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_auth_success);
			// This dialog has no buttons, so the back key or an outside touch closes it, because
			// it is cancelable.
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_error);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_error_while_logout) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.continue_logout_if_error);
			// OK confirms the logout despite the error; the target must be a ProfileFragment, or
			// the cast in the listener fails.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ProfileFragment) target).forceLogout();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_continue_logout) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_name)
					.setMessage(R.string.continue_logout)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ProfileFragment) target).logoutBtnClicked();
						}
					}).setNegativeButton(android.R.string.cancel, null);
			// The builder is chained here, and setCancelable is not called, so the builder's
			// default applies.
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_auth_account_exists) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_auth_duplicating_email);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_recovery_ok) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_recovery_ok);
			// OK hands control back to the RecoverPassFragment target through recoveringSucceed.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((RecoverPassFragment) target).recoveringSucceed();
				}
			});
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_recovery_failed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_recovery_failed);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (dialogId == R.id.dlg_share_without_login) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.hint_share_without_login);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					// Reads the key that ShareOptionsDialogFragment writes; -1 is passed when the
					// caller gave no list id.
					intent.putExtra("Param_ShareAfterLoginListId", getArguments().getLong(
							"Param_ShareAfterLoginListId", -1));
					// CLEAR_TOP brings an existing LoginActivity in the task to the front by
					// finishing the activities above it, instead of stacking a second copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			// Declining only dismisses, and no login is started.
			builder.setNegativeButton(android.R.string.no, null);
			dialog = builder.create();
		} else
			dialog = super.onCreateDialog(savedInstanceState);

		return dialog;
	}

	/**
	 * Same as the four-argument form, but with no extra arguments beyond the dialog id.
	 */
	public static void showDialog(int dialogId, FragmentManager fm, Fragment targetFragment) {
		showDialog(dialogId, fm, targetFragment, null);
	}

	public static void showDialog(int dialogId, FragmentManager fm, Fragment targetFragment, Bundle arguments) {
		// One transaction both removes the previous dialog and adds the new one, so at most one
		// "auth_dialog" fragment is shown at a time.
		FragmentTransaction ft = fm.beginTransaction();
		// Previously shown dialog
		Fragment prev = fm.findFragmentByTag("auth_dialog");
		if (prev != null)
			try {
				ft.remove(prev);
			} catch (Exception e) {
				// A failing remove is logged, and the new dialog is still shown.
				e.printStackTrace();
			}
		// With the transaction on the back stack, pressing back undoes it and restores any removed
		// previous dialog.
		ft.addToBackStack(null);

		AuthDialogFragment newFragment = new AuthDialogFragment();
		Bundle b = new Bundle();
		b.putInt(DIALOG_ID, dialogId);
		if (arguments != null)
			b.putAll(arguments);
		newFragment.setArguments(b);
		// Request code 0; the listeners reach the target only through the field filled in
		// onCreate.
		newFragment.setTargetFragment(targetFragment, 0);
		// show adds the fragment under the "auth_dialog" tag and commits the transaction, and the
		// tag is what the next call looks up.
		newFragment.show(ft, "auth_dialog");
	}
}
