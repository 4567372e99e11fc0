/*
 * Confirmation dialog that names a feature and, on the positive button, opens FeatureStoreActivity
 * with that feature's id as the one to expand. Callers go through showSellingDialog, which removes
 * any earlier dialog under the same tag, puts the step on the back stack and stores the id as an
 * argument for onCreate to read back. The instance is retained across configuration changes. The
 * negative button just dismisses the dialog.
 */
package com.draletro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.draletro.library.R;
import com.draletro.settings.Features;

public class SellingDialog extends DialogFragment {
	public static final String		Param_FeatureId = "Param_FeatureId";

	private String featureId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps featureId across rotation; onDestroyView relies on this
		// flag when it clears the dismiss message.
		setRetainInstance(true);
		
		// Requires arguments. Creating the dialog through showSellingDialog guarantees the
		// Param_FeatureId entry exists.
		featureId = getArguments().getString(Param_FeatureId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Looks the feature up each time the dialog is built and appends its title after the text
		// resource.
		final Features.ItemFull feature = Features.getFeature(getActivity(), featureId);
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.selling_dialog_title)
		.setMessage(getString(R.string.selling_dialog_text) + feature.title)
		.setPositiveButton(R.string.selling_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onOkClicked();
			}
		})
		.setNegativeButton(R.string.selling_dialog_no, null)
		.create();
	}
	
	@Override
	public void onDestroyView() {
		// A retained dialog's dismiss message would otherwise remove the fragment after rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	private void onOkClicked() {
		Intent intent = new Intent(getActivity(), FeatureStoreActivity.class);
		// The id travels under Param_ExpandFeatureId, a different key from the Param_FeatureId
		// argument this dialog reads.
		intent.putExtra("Param_ExpandFeatureId", featureId);
		getActivity().startActivity(intent);
	}
	

	static public void showSellingDialog(FragmentManager fm, Fragment targetFragment, String feature) {
		FragmentTransaction ft = fm.beginTransaction();
		// Removing an earlier dialog with the same tag in the same transaction keeps at most one
		// selling dialog on screen.
		Fragment prev = fm.findFragmentByTag("selling_dialog");
		if (prev != null)
	        ft.remove(prev);
		// Putting the transaction on the back stack lets Back undo the show as a single step.
		ft.addToBackStack(null);

		DialogFragment newFragment = new SellingDialog();
		Bundle args = new Bundle();
		args.putString(Param_FeatureId, feature);
		newFragment.setArguments(args);
		// The target fragment is optional; passing null skips it.
		if(targetFragment != null)
			newFragment.setTargetFragment(targetFragment, 0);
		// show adds the dialog under the "selling_dialog" tag that the lookup above searches for,
		// and commits the transaction.
		newFragment.show(ft, "selling_dialog");
    }
}
