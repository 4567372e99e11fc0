package com.drarovik.statistics;

import android.content.Context;

import java.util.Date;
import java.util.Map;

/**
 * Common interface for statistics sender. Can use several different methods to
 * send string through all of them or send via cloud only when some event occur.
 */
public interface StatisticsSender
{
	/**
	 * Sends event of interest to server.
	 *
	 * @param eventName
	 *            Event name.
	 * @param eventTime
	 *            Time of the event.
	 * @param parameters
	 *            Event parameters (integer or string parameters could be used
	 *            here).
	 */
	void sendEvent(String eventName, Date eventTime, Map<String, Object> parameters);

	/**
	 * Starts cloud statistics from given context.
	 *
	 * @param context
	 *            Context of current activity.
	 */
	void start(Context context);

	/**
	 * Stops cloud statistics for given context.
	 *
	 * @param context
	 *            Context of current activity.
	 */
	void stop(Context context);

	/**
	 * Sends to the server new page to start.
	 *
	 * @param pageName
	 *            Name of the page to start.
	 */
	void openPage(String pageName);
}
