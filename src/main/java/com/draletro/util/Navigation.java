package com.draletro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Navigation {

	public static void openBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Lets the user pick an app (mail, messenger, SMS) to send the text with.
	 */
	public static void startSendActivity(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, null));
	}
}
