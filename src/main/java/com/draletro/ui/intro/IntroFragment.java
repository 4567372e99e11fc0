/*
 * Shows the trial intro text. While days remain, it fills four lines, and two of them carry the
 * day count in the grammatical form the number calls for. Once the trial has run out, it swaps in
 * elapsed-trial messages and hides the second line. Both buttons close the host activity and open
 * the feature store: one at the full-version item, the other with no item chosen.
 */
package com.draletro.ui.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.util.LangUtils;

public class IntroFragment extends Fragment {

	/**
	 * Argument key for the days left in the trial. When the key is absent, 15 is used.
	 */
	public static final String	Param_Days	= "Days";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained across configuration changes, so the instance and its arguments
		// survive a rotation. The view is still rebuilt in onCreateView each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_intro, container, false);

		int days = getArguments().getInt(Param_Days, 15);

		// Zero or negative days select the elapsed-trial texts instead.
		if (days > 0) {
			((TextView) view.findViewById(R.id.intro_line_1)).setText(R.string.intro_text_line_1);
			((TextView) view.findViewById(R.id.intro_line_3)).setText(R.string.intro_text_line_3);
			updateDaysLabel((TextView) view.findViewById(R.id.intro_line_2), days,
					R.string.intro_text_line_2_form1, R.string.intro_text_line_2_form2,
					R.string.intro_text_line_2_form5);
			updateDaysLabel((TextView) view.findViewById(R.id.intro_line_4), days,
					R.string.intro_text_line_4_form1, R.string.intro_text_line_4_form2,
					R.string.intro_text_line_4_form5);
		} else {
			((TextView) view.findViewById(R.id.intro_line_1))
					.setText(R.string.intro_trial_elapsed_thanx);
			((TextView) view.findViewById(R.id.intro_line_2)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.intro_line_3))
					.setText(R.string.intro_trial_elapsed_funcs_disabled);
			((TextView) view.findViewById(R.id.intro_line_4))
					.setText(R.string.intro_trial_elapsed_you_can);
		}

		view.findViewById(R.id.full_version).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyFullVersion();
			}
		});
		view.findViewById(R.id.features).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyFeatures();
			}
		});

		return view;
	}

	void updateDaysLabel(TextView view, int days, int stringId1, int stringId2, int stringId5) {
		// Each line has three string variants, and the language helper's form for the count picks
		// one of them. The count is also passed as the format argument. A form not listed here
		// leaves the text unchanged.
		switch (LangUtils.getNumberForm(days)) {
			case As1:
				view.setText(getString(stringId1, days));
				break;
			case As2:
				view.setText(getString(stringId2, days));
				break;
			case As5:
				view.setText(getString(stringId5, days));
				break;
		}
	}

	private void buyFullVersion() {
		// The intro is closed first, so leaving the store does not return to it.
		getActivity().finish();
		Features.openFeatureStore(getActivity(), "FeatureId_FullVersion");
	}

	private void buyFeatures() {
		getActivity().finish();
		Features.openFeatureStore(getActivity(), null);
	}
}
