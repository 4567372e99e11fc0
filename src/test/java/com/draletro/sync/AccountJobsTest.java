/*
 * Robolectric tests that drive the register, log-in and password-recovery screens against the
 * server reached through ListHttpUtils, with Device handling setup and waiting. Each step types
 * into the EditTexts and clicks the screen's button. It then idles the main looper until a dialog
 * appears or UserAccountManager reports a login, since requests finish on background threads. One
 * test recreates the recovery screen between the answer and the button press. The last test swaps
 * the static server address in ListHttpUtils by reflection and restores it in finally, so later
 * tests still reach the configured server.
 */
package com.draletro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.draletro.library.R;
import com.draletro.settings.UserAccountManager;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.ui.ShareListActivity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.ui.auth.LoginActivity;
import com.draletro.ui.auth.RecoverPassActivity;
import com.draletro.ui.auth.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Y1-Y3: register, log in and recover a password through the auth screens against the server, also after a rotation. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Gives a fresh user and lists the app's process as foreground.
        context = Device.setUp();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogMessage() throws InterruptedException {
        // The answer arrives from a background thread, so this polls until a dialog exists and
        // fails with "timed out" after about 500 rounds.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Fills the address and both password fields with the same value and submits. It returns at
     * once, before any answer.
     */
    private Activity register(String email, String password) {
        Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.email, email);
        type(activity, R.id.enter_pass, password);
        type(activity, R.id.repeat_pass, password);
        activity.findViewById(R.id.register_btn).performClick();
        return activity;
    }

    @Test
    public void registerThenTheSameAddressAgain() throws Exception {
        Activity activity = register("y1@example.com", "secret1");
        // A successful registration logs the user in and starts ShoppingListActivity.
        Device.waitFor(() -> UserAccountManager.isUserAuthenticated(context));
        assertEquals("y1@example.com", UserAccountManager.getUserName(context));
        assertEquals(ShoppingListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After logout, registering the same address is refused with the duplicate-email hint and
        // leaves no one logged in.
        UserAccountManager.logout(context);
        register("y1@example.com", "other");
        assertEquals(context.getString(R.string.hint_auth_duplicating_email), dialogMessage());
        assertTrue(!UserAccountManager.isUserAuthenticated(context));
    }

    @Test
    public void logInWithWrongThenRightPassword() throws Exception {
        // The account is created directly through Device and then logged out, so only the login
        // screen can log in.
        Device.register(context, "y2@example.com", "secret2");
        UserAccountManager.logout(context);

        Activity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("Param_ShareAfterLoginListId", 7L)).setup().get();
        type(activity, R.id.email, "y2@example.com");
        type(activity, R.id.enter_pass, "wrong");
        activity.findViewById(R.id.enter_btn).performClick();
        // A wrong password gives the unauthorized hint and leaves the screen open for another try.
        assertEquals(context.getString(R.string.hint_auth_unauthorized), dialogMessage());
        assertTrue(!UserAccountManager.isUserAuthenticated(context));

        type(activity, R.id.enter_pass, "secret2");
        activity.findViewById(R.id.enter_btn).performClick();
        Device.waitFor(() -> UserAccountManager.isUserAuthenticated(context));
        assertTrue(activity.isFinishing());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("the list waiting to be shared opens", ShareListActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(7L, share.getLongExtra("list_id", -1));
    }

    @Test
    public void recoverPassword() throws Exception {
        Device.register(context, "y3@example.com", "secret3");
        // The address comes in the "username" extra, so send works without typing.
        Activity activity = Robolectric.buildActivity(RecoverPassActivity.class,
                new Intent().putExtra("username", "y3@example.com")).setup().get();
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(context.getString(R.string.hint_recovery_ok), dialogMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the success dialog finishes the screen.
        Device.waitFor(activity::isFinishing);
    }

    @Test
    public void recoveryOkAfterTheScreenIsRecreated() throws Exception {
        Device.register(context, "recreated@example.com", "secret4");
        ActivityController<RecoverPassActivity> screen = Robolectric.buildActivity(RecoverPassActivity.class,
                new Intent().putExtra("username", "recreated@example.com")).setup();
        screen.get().findViewById(R.id.send_btn).performClick();
        assertEquals(context.getString(R.string.hint_recovery_ok), dialogMessage());
        // recreate() replaces the activity. OK on the latest dialog must then finish the new
        // instance that screen.get() returns.
        screen.recreate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(screen.get()::isFinishing);
    }

    @Test
    public void registerOrLogInFailingBeforeTheRequestIsSentShowsTheError() throws Exception {
        // Saved so the finally block can restore it for other tests.
        Object server = ReflectionHelpers.getStaticField(ListHttpUtils.class, "serverUrlFromParams");
        // a server address in listickcfg.xml that the request cannot be built with
        ReflectionHelpers.setStaticField(ListHttpUtils.class, "serverUrlFromParams", "http://localhost/a b");
        // Everything runs under try so the address is restored even if an assertion fails.
        try {
            Activity activity = register("y1b@example.com", "secret1");
            // The early failure shows the generic error hint and re-enables the button so the user
            // can retry.
            assertEquals(context.getString(R.string.hint_error), dialogMessage());
            assertTrue(activity.findViewById(R.id.register_btn).isEnabled());

            ShadowAlertDialog.reset();
            // The login screen, prefilled through "username", must fail the same way with the
            // broken address.
            activity = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("username", "y1b@example.com")).setup().get();
            type(activity, R.id.enter_pass, "secret1");
            activity.findViewById(R.id.enter_btn).performClick();
            assertEquals(context.getString(R.string.hint_error), dialogMessage());
            assertTrue(activity.findViewById(R.id.enter_btn).isEnabled());
        } finally {
            ReflectionHelpers.setStaticField(ListHttpUtils.class, "serverUrlFromParams", server);
        }
    }
}
