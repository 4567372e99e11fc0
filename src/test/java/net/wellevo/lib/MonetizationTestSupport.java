package net.wellevo.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draletro.sync.web.ListHttpUtils;

import net.wellevo.lib.asynchttptask.AsyncHttpTaskSQLHelper;
import net.wellevo.lib.db.DonateSQLHelper;
import net.wellevo.lib.transactionstorage.TransactionStorageSQLHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.ListServer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.concurrent.Callable;

/**
 * Each Robolectric test gets a fresh data folder, but the library's SQL helpers keep their
 * database in static fields, and a purchase leaves a thread that keeps trying the monetization server.
 */
public class MonetizationTestSupport {

	public static void setUp() {
		MonetizationConfiguration.unitTestMode = true;
		for (Class<?> helper : new Class<?>[] {TransactionStorageSQLHelper.class, DonateSQLHelper.class, AsyncHttpTaskSQLHelper.class}) {
			ReflectionHelpers.setStaticField(helper, "dataBase", null);
		}
	}

	/** Points the app at the replacement server on this machine, or with server false at a closed port of it. */
	public static void useServer(boolean server) throws Exception {
		ReflectionHelpers.setStaticField(ListHttpUtils.class, "serverUrlFromParams", null);
		ListServer.start(RuntimeEnvironment.getApplication().getFilesDir());
		if (!server) {
			try (Writer config = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "listickcfg.xml"))) {
				config.write("<Parameters><ServerAddress>http://localhost:1/</ServerAddress></Parameters>");
			}
		}
	}

	/** Ends the threads that still inform the monetization server. */
	public static void tearDown() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement element : thread.getStackTrace()) {
				if (element.getMethodName().equals("callHttpUntilTimeoutOrSuccess")) {
					thread.interrupt();
					thread.join(5000);
				}
			}
		}
		MonetizationConfiguration.unitTestMode = false;
		ReflectionHelpers.setStaticField(ListHttpUtils.class, "serverUrlFromParams", null);
	}

	/** Runs the main looper for up to thirty seconds until the app's server calls have answered. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Waits up to ten seconds for BillingService to be started with action, maybe by a worker thread. */
	public static Intent startedBillingService(Application app, String action) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				Thread.sleep(100);
			} else if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		throw new AssertionError("BillingService not started with " + action);
	}
}
