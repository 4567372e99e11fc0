/*
 * Robolectric tests of the trial rules in Features. They cover how a start records the first-start
 * time and server date, when the intro screen and the reminder or selling dialogs appear, and when
 * a feature stays available. startedDaysAgo() backdates the first start in default preferences.
 * check() runs Features.checkFeature on a fresh activity and returns the newest dialog, while the
 * shared result array records which callback fired. Features.daysFromFirstStartByServer and
 * AppStartHelper.lastUserLeaveMillis are static, so setUp resets them, and tearDown resets the
 * former, to keep tests independent.
 */
package com.draletro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draletro.db.TestDb;
import com.draletro.library.R;
import com.draletro.ui.AppStartHelper;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.ui.intro.IntroActivity;

import net.wellevo.lib.MonetizationTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** F2: the trial, from the start of the app and through the rules of Features. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Flags set by the callback: index 0 by onSuccess, index 1 by onFail. check() clears both.
	 */
	private final boolean[] result = new boolean[2];
	private final Features.CheckCallback callback = new Features.CheckCallback() {
		@Override
		public void onSuccess() {
			result[0] = true;
		}

		@Override
		public void onFail() {
			result[1] = true;
		}
	};

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		MonetizationTestSupport.setUp();
		// Static, so a server day count set by an earlier test would otherwise carry over.
		Features.daysFromFirstStartByServer = 0;
		ReflectionHelpers.setStaticField(AppStartHelper.class, "lastUserLeaveMillis", 0L);
		MonetizationTestSupport.useServer(true);
	}

	@After
	public void tearDown() throws Exception {
		MonetizationTestSupport.tearDown();
		Features.daysFromFirstStartByServer = 0;
	}

	private void startedDaysAgo(long days) {
		// Uses the same keys the start writes. For example, 8 days puts the first start 8 × DAY ms
		// in the past.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("features_was_started", true)
				.putLong("features_first_start_time", System.currentTimeMillis() - days * DAY).commit();
	}

	private AlertDialog check(String featureId) {
		result[0] = result[1] = false;
		// Cleared so that a null return means this check showed no dialog.
		ShadowAlertDialog.reset();
		Features.checkFeature(Robolectric.buildActivity(Activity.class).setup().get(), featureId, callback);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startRecordsTheFirstStartAndTheServerDate() throws Exception {
		// A Google-type account lets the trial start. The next test shows the result without one.
		shadowOf(AccountManager.get(app)).addAccount(new Account("trial@example.com", "com.google"));
		Robolectric.buildActivity(ShoppingListActivity.class).setup();
		// The install date stays 0 until it has been filled in, so the loop idles until it is
		// positive.
		MonetizationTestSupport.waitFor(() -> Features.getDateInstallTime(app) > 0);

		assertTrue(Features.getFirstStartTime(app) > System.currentTimeMillis() - DAY);
		// The server date is in seconds and the first-start time in milliseconds, hence the
		// division by 1000 and a tolerance of 5.
		assertEquals(Features.getFirstStartTime(app) / 1000, Features.getDateInstallTime(app), 5);
		assertEquals(Features.Days_TrialPeriod, Features.getTrialDaysLeft(app));
		assertTrue(Features.isFeatureAvailable(app, Features.FeatureId_Cloud));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutGoogleAccountTheTrialIsOverAtTheFirstStart() {
		Robolectric.buildActivity(ShoppingListActivity.class).setup();

		assertTrue(Features.isTrialPeriodElapsed(app));
		Intent intro = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		// The intro is started with 0 days left, and the cloud feature is unavailable.
		assertEquals(0, intro.getIntExtra("Days", -1));
		assertFalse(Features.isFeatureAvailable(app, Features.FeatureId_Cloud));
	}

	@Test
	public void reminderInTheLastWeekThenLockedAfterExpiryUnlessBought() {
		// Eight days in, the reminder dialog shows, and neither callback runs until a button is
		// pressed.
		startedDaysAgo(8);
		AlertDialog reminder = check(Features.FeatureId_Cloud);
		assertTrue(shadowOf(reminder).getTitle().toString().equals(app.getString(R.string.trial_feature_title)));
		assertTrue(shadowOf(reminder).getMessage().toString().contains("buy it: "));
		assertFalse(result[0] || result[1]);
		// The negative button continues the trial and calls onSuccess.
		reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(result[0]);

		// A server day count equal to the trial length shows the selling dialog and calls onFail
		// at once.
		Features.daysFromFirstStartByServer = Features.Days_TrialPeriod;
		AlertDialog buy = check(Features.FeatureId_Cloud);
		assertEquals(app.getString(R.string.selling_dialog_title), shadowOf(buy).getTitle().toString());
		assertTrue(shadowOf(buy).getMessage().toString().contains("the feature: "));
		assertTrue(result[1] && !result[0]);

		// Buying the cloud feature removes its dialog and passes the check, but the widget feature
		// stays locked.
		Features.setFeatureAvailable(app, Features.FeatureId_Cloud, true);
		assertNull(check(Features.FeatureId_Cloud));
		assertTrue(result[0]);
		assertFalse(Features.isFeatureAvailable(app, Features.FeatureId_Widget));
	}

	@Test
	public void introOnTheSecondStartAndOnEveryOddStartAfterExpiry() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The first onStart starts nothing, and the second starts the intro with the full trial
		// days.
		Features.onStart(activity);
		assertNull(shadowOf(app).getNextStartedActivity());
		Features.onStart(activity);
		assertEquals(Features.Days_TrialPeriod, shadowOf(app).getNextStartedActivity().getIntExtra("Days", -1));

		// Twenty days in, the next start passes -5 days to the intro, and the start after it shows
		// nothing.
		startedDaysAgo(20);
		Features.onStart(activity);
		assertEquals(-5, shadowOf(app).getNextStartedActivity().getIntExtra("Days", 0));
		Features.onStart(activity);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
