package com.draletro.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draletro.library.R;

/**
 * Dialog asking for the name of a new category. The name goes to the target fragment, which must
 * implement CategoryEditListener.
 */
public class CategoryEditFragment extends DialogFragment {

	public interface CategoryEditListener {
		void onCreateCategory(String name);
	}

	private EditText name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.create_category_title);
		View v = inflater.inflate(R.layout.category_edit_dialog, container, false);
		name = (EditText) v.findViewById(R.id.name);

		v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty name keeps the dialog open.
				String text = name.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					((CategoryEditListener) getTargetFragment()).onCreateCategory(text);
					dismiss();
				}
			}
		});
		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}
}
