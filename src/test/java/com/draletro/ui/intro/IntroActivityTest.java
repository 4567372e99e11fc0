package com.draletro.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draletro.fragments.FeatureStoreFragment;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.ui.FeatureStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** F4: the intro screen tells the days left or that the trial is over, and leads to the store. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	private Activity open(int days) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("Days", days);
		Activity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return intro;
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void daysLeftAndTheFullVersionButton() {
		Activity intro = open(3);
		assertEquals(intro.getString(R.string.intro_text_line_2_form2, 3), text(intro, R.id.intro_line_2));
		assertEquals(intro.getString(R.string.intro_text_line_4_form2, 3), text(intro, R.id.intro_line_4));

		intro.findViewById(R.id.full_version).performClick();
		Intent store = shadowOf(intro).getNextStartedActivity();
		assertEquals(FeatureStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(Features.FeatureId_FullVersion, store.getStringExtra(FeatureStoreFragment.Param_ExpandFeatureId));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void trialElapsedAndTheFeaturesButton() {
		Activity intro = open(0);
		assertEquals(intro.getString(R.string.intro_trial_elapsed_thanx), text(intro, R.id.intro_line_1));
		assertEquals(View.GONE, intro.findViewById(R.id.intro_line_2).getVisibility());
		assertEquals(intro.getString(R.string.intro_trial_elapsed_you_can), text(intro, R.id.intro_line_4));

		intro.findViewById(R.id.features).performClick();
		Intent store = shadowOf(intro).getNextStartedActivity();
		assertEquals(FeatureStoreActivity.class.getName(), store.getComponent().getClassName());
		assertNull(store.getStringExtra(FeatureStoreFragment.Param_ExpandFeatureId));
	}
}
