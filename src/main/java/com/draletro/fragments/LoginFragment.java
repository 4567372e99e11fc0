/*
 * Shows an email and password login form, with header links to the website and buttons for
 * registering and recovering a password. The login button validates both fields and then runs
 * LoginTask. LoginTask shows progress, reads the fields and calls ListHttpUtils.logIn with a
 * callback. A result with error code 0 and a token creates the account, finishes the activity, and
 * opens ShareListActivity when a list id was passed in Param_ShareAfterLoginListId. The other
 * outcomes show an AuthDialogFragment dialog. The register and recover actions forward that list
 * id, with -1 meaning none.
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
import com.draletro.ui.auth.AuthActivity;
import com.draletro.ui.auth.RecoverPassActivity;
import com.draletro.ui.auth.RegisterActivity;
import com.draletro.util.Navigation;

public class LoginFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Argument key for the email that prefills the form; the recover activity gets the current
	 * email under the same key.
	 */
	public static final String USERNAME = "username";

	private String userName;
	private Button forgorPassBtn;
	private Button loginBtn;
	private Button registerBtn;
	private EditText passwordView;
	private EditText emailView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the instance, and so the userName read below, across activity recreation.
		setRetainInstance(true);
		
		userName = getArguments().getString(USERNAME);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_auth, container, false);
		
		TextView headerView = (TextView)v.findViewById(R.id.header);
		headerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Navigation.openBrowser(v.getContext(), getString(R.string.website_url));
			}
		});
		
		// Header text with the website link, formatted as HTML
		TextView headerUrlView = (TextView)v.findViewById(R.id.header_url);
		// The resource string is a format with a placeholder for the website name, and its HTML
		// markup is rendered by Html.fromHtml; tapping either header opens the same website_url.
		String headerText = String.format(getString(R.string.you_will_be_able_to_sync_url), getString(R.string.website));
		headerUrlView.setText(Html.fromHtml(headerText));
		headerUrlView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Navigation.openBrowser(v.getContext(), getString(R.string.website_url));
			}
		});
		
		loginBtn = (Button)v.findViewById(R.id.enter_btn);
		forgorPassBtn = (Button)v.findViewById(R.id.forgot_pass_btn);
		registerBtn = (Button)v.findViewById(R.id.register_btn);
		
		emailView = (EditText)v.findViewById(R.id.email);
		passwordView = (EditText)v.findViewById(R.id.enter_pass);
		
		emailView.setText(userName);
		
		v.findViewById(R.id.register_btn).setOnClickListener(this);
		v.findViewById(R.id.enter_btn).setOnClickListener(this);
		v.findViewById(R.id.forgot_pass_btn).setOnClickListener(this);
		
		return v;
	}
	
	private boolean isFilledCorrectly() {
		boolean result = true;
		
		String emailString = emailView.getText().toString();
		String passwordString = passwordView.getText().toString();
		
		boolean emailFilled = emailString.matches(".+@.+\\..+");
		boolean passwordFilled = passwordString.matches(".+");
		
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
		
		return result;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.enter_btn) {
			if (isFilledCorrectly()) {
				LoginTask loginTask = new LoginTask();
				loginTask.execute();
			}
		} else if (view.getId() == R.id.register_btn) {
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			// -1 is passed on when no list is waiting to be shared.
			intent.putExtra("Param_ShareAfterLoginListId", getArguments().getLong("Param_ShareAfterLoginListId", -1));
			startActivity(intent);
		} else if (view.getId() == R.id.forgot_pass_btn) {
			Intent intent = new Intent(getActivity(), RecoverPassActivity.class);
			intent.putExtra("Param_ShareAfterLoginListId", getArguments().getLong("Param_ShareAfterLoginListId", -1));
			intent.putExtra(USERNAME, emailView.getText().toString());
			startActivity(intent);
		}
	}
	
	private void enableButtons(boolean enable) {
		loginBtn.setEnabled(enable);
		forgorPassBtn.setEnabled(enable);
		registerBtn.setEnabled(enable);
	}
	
	/**
	 * Runs one login attempt. mError is set only when logIn itself throws; the callback reports
	 * every other outcome.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		
		private String userEmail;
		private String password;
		
		private String mTicket;
		private Exception mError;
		
		@Override
		protected void onPreExecute() {
			((AuthActivity)getActivity()).startProgress();
			
			showProgressLoggingIn(true);
			
			// The field text is read here, in onPreExecute on the UI thread, before the background
			// step runs.
			userEmail = emailView.getText().toString();
			password = passwordView.getText().toString();
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			try {
				ListHttpUtils.logIn(getActivity(), userEmail, password, new BaseRequestCallback<SignUpInEntity>() {
					
					@Override
					public void onResult(SignUpInEntity result) {
						showProgressLoggingIn(false);
		                ((AuthActivity) getActivity()).endProgress();
		                
						// Error code 0 counts as success; any other code shows the unauthorized
						// dialog.
						if (result.getErrorCode() == 0) {
							onAuthorized(result);
						} else {
							AuthDialogFragment.showDialog(R.id.dlg_auth_unauthorized, getFragmentManager(), LoginFragment.this);
						}
					}
					
					@Override
					public void onError(Throwable error) {
						error.printStackTrace();
						showProgressLoggingIn(false);
						((AuthActivity) getActivity()).endProgress();
						AuthDialogFragment.showDialog(R.id.dlg_error, getFragmentManager(), LoginFragment.this);
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				mError = ex;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			// Reports a failure thrown before the request was sent, which reaches no callback.
			if (mError != null) {
				showProgressLoggingIn(false);
				((AuthActivity) getActivity()).endProgress();
				AuthDialogFragment.showDialog(R.id.dlg_error, getFragmentManager(), LoginFragment.this);
			}
		}
		
		/**
		 * A successful result without a token is still treated as unauthorized. The activity is
		 * finished first, and any list id of 0 or more then opens ShareListActivity for that list.
		 */
		private void onAuthorized(SignUpInEntity result) {
			mTicket = result.getToken();
			
			if (mTicket != null) {
				// Send statistics about successful login
				ShopListStatistics.getInstance().authStatistics.userLogin();
				
				Toast.makeText(getActivity(), R.string.hint_auth_success, Toast.LENGTH_LONG).show();
				UserAccountManager.createAccount(getActivity(), userEmail, mTicket);
				
				getActivity().finish();
				
				long sharedListId = getArguments().getLong("Param_ShareAfterLoginListId", -1);
				
				if (sharedListId >= 0) {
					Intent shareListIntent = new Intent(getActivity(), ShareListActivity.class);
					shareListIntent.putExtra("list_id", sharedListId);
					
					startActivity(shareListIntent); 
				}
			} else {
				AuthDialogFragment.showDialog(R.id.dlg_auth_unauthorized, getFragmentManager(), LoginFragment.this);
			}
		}
		
		/**
		 * Disables the three buttons and swaps the login form for the progress view while a
		 * request is running, and reverses both when called with false.
		 */
		private void showProgressLoggingIn(boolean inProgress) {
	        enableButtons(!inProgress);
	        getView().findViewById(R.id.loginContainer).setVisibility(
	                inProgress ? View.GONE : View.VISIBLE);
	        getView().findViewById(R.id.progressContainer).setVisibility(
	                inProgress ? View.VISIBLE : View.GONE);
	    }
	}
}
