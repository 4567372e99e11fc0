package net.wellevo.lib.asynchttptask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.wellevo.lib.HttpAdapter;

/**
 * HTTP calls to the monetization server. A call that has to be repeated is queued in
 * async_http_task_list; when it gets an answer, the class it names is notified through its
 * public no-argument constructor and processHttpCall(Context, String url, String response, int notificationId).
 */
public class AsyncHttpTaskManager {
	private static final AsyncHttpTaskManager instance = new AsyncHttpTaskManager();

	public static AsyncHttpTaskManager getInstance(Context context) {
		return instance;
	}

	/**
	 * @return the body the server answers to url; the queue is not used
	 */
	public String getUrlDirectrly(Context context, String url, Class classToNotify, int notificationId, long startDelay) throws Exception {
		return new HttpAdapter().readHttpContent(url);
	}

	/**
	 * Queues url to be called not before startDelay milliseconds from now.
	 */
	public void addAsyncTask(Context context, String url, int notificationId, Class classToNotify, long startDelay) {
		ContentValues values = new ContentValues();
		values.put("name", classToNotify.getSimpleName());
		values.put("url", url);
		values.put("https", url.startsWith("https:") ? 1 : 0);
		values.put("active", 1);
		values.put("notification_id", notificationId);
		values.put("start_after", System.currentTimeMillis() + startDelay);
		values.put("event_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put("class_name", classToNotify.getName());
		database(context).insert(AsyncHttpTaskSQLHelper.TABLE_TASKS, null, values);
	}

	/**
	 * Calls each queued url that is due; one that is answered is handed to its class and leaves the queue.
	 */
	public void runDueTasks(Context context) {
		SQLiteDatabase database = database(context);
		Cursor cursor = database.query(AsyncHttpTaskSQLHelper.TABLE_TASKS, new String[] {"id", "url", "notification_id", "class_name"},
				"active=1 AND start_after<=?", new String[] {String.valueOf(System.currentTimeMillis())}, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				String url = cursor.getString(1);
				try {
					String response = new HttpAdapter().readHttpContent(url);
					if (response != null) {
						Class<?> classToNotify = Class.forName(cursor.getString(3));
						classToNotify.getMethod("processHttpCall", Context.class, String.class, String.class, int.class)
								.invoke(classToNotify.newInstance(), context, url, response, cursor.getInt(2));
						database.delete(AsyncHttpTaskSQLHelper.TABLE_TASKS, "id=?", new String[] {cursor.getString(0)});
					}
				} catch (Exception e) {
					Log.w("MONETIZATION", "async http task failed for url " + url + ": " + e);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private SQLiteDatabase database(Context context) {
		return new AsyncHttpTaskSQLHelper(context).getDatabase();
	}
}
