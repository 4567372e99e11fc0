package com.draletro.util;

import android.content.Intent;
import android.os.Bundle;

public class FragmentUtils {

	/**
	 * Copies the intent's extras into a new Bundle for Fragment.setArguments. Never null, so
	 * fragments can read their arguments unguarded.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent != null && intent.getExtras() != null)
			arguments.putAll(intent.getExtras());
		return arguments;
	}
}
