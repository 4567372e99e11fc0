/*
 * Offers two actions for one shopping list, whose id comes from the LIST_ID argument: item 0
 * shares the list and item 1 sends it as text. Sharing needs a signed-in user. Without one, this
 * dialog closes and an AuthDialogFragment login prompt is shown, carrying the list id. With one,
 * ShareListActivity opens. Sending builds the text from the database, starts a send activity
 * through Navigation, records two statistics events and dismisses.
 */
package com.draletro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;
import com.draletro.settings.UserAccountManager;
import com.draletro.statistics.Capptain;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.ui.ShareListActivity;
import com.draletro.util.Navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareOptionsDialogFragment extends DialogFragment {

	public static final String LIST_ID = "list_id";
	private long listId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getLong yields 0 when the argument is missing.
		listId = getArguments().getLong(LIST_ID);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The row order fixes the positions that onClick switches on: the share row is 0 and the
		// send row is 1.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		String name = "name";
		String image = "img";
		Map<String, Object> row;
		row = new HashMap<String, Object>();
		row.put(name, getString(R.string.share_menu_item));
		row.put(image, R.drawable.menu_share);
		data.add(row);
		row = new HashMap<String, Object>();
		row.put(name, getString(R.string.send_menu_item));
		row.put(image, R.drawable.menu_send);
		data.add(row);
		// SimpleAdapter binds the "name" string to R.id.name and the "img" drawable resource id to
		// the R.id.image view.
		ListAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.share_option_item, new String[] { name,
				image }, new int[] { R.id.name, R.id.image });
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.share_or_send)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							onListShare();
							break;
						case 1:
							onListSend();
							break;
						default:
							break;
						}
					}
				}).create();
	}

	private void onListSend() {
		// The list text is prefixed with the localized "buy" string and one space.
		String smsBodyWithComments = DatabaseAccessor.getListToSms(getActivity(), getString(R.string.buy) + " ",
				listId, true);
		Navigation.startSendActivity(getActivity(), smsBodyWithComments);
		ShopListStatistics.getInstance().shopListStatistics.sendListAsPlainText();
		Capptain.event(getActivity(), "EMAIL_SHARE");
		dismiss();
	}

	private void onListShare() {
		if (!UserAccountManager.isUserAuthenticated(getActivity())) {
			// This dialog is dismissed first, so the login prompt replaces it rather than stacking
			// on top.
			dismiss();
			Bundle args = new Bundle();
			// AuthDialogFragment reads this key back and passes it to LoginActivity as an intent
			// extra.
			args.putLong("Param_ShareAfterLoginListId", listId);
			// No target: this dialog is gone by then, and the login prompt calls back into none.
			AuthDialogFragment.showDialog(R.id.dlg_share_without_login, getFragmentManager(), null, args);
		} else {
			Intent intent = new Intent(getActivity(), ShareListActivity.class);
			// ShareListActivity receives the list id under "list_id".
			intent.putExtra("list_id", listId);
			startActivity(intent);
		}
	}

}
