package com.drarovik.statistics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Basic class for all statistics functionality
 *
 */
public class Statistics
{
	/**
	 * Only a message tag; handleMessage ignores any other what value.
	 */
	private static final int MESSAGE_EVENT = 124782181;

	private class StatisticsItem {
		private StatisticsItem(String name, Date time, Map<String,Object> params) {
			super();
			this.name = name;
			this.time = time;
			this.params = params;
		}
		public String name;
		public Date time;
		public Map<String, Object> params;
	}

	private final class StatisticsHandler extends Handler
	{
		public StatisticsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
			case MESSAGE_EVENT:
				StatisticsItem item = (StatisticsItem) msg.obj;
				// Runs on the background statistics thread, so senders must tolerate calls off the
				// UI thread.
				statisticsSender.sendEvent(item.name, item.time, item.params);
				break;
			}
		};
	}

	private StatisticsHandler mStatisticsHandler;
	private Looper mStatisticsLooper;

	/**
	 * Statistics sender instance to use
	 */
	protected StatisticsSender	statisticsSender;

	/**
	 * Start times of actions
	 */
	private HashMap<Integer, Long>	actionsStartTime	= new HashMap<Integer, Long>();

	private Random					rnd					= new Random();

	/**
	 * Constructor of basic statistics class.
	 *
	 * @param statisticsSender
	 *            Statistics sender object
	 */
	public Statistics(StatisticsSender statisticsSender)
	{
		super();
		this.statisticsSender = statisticsSender;

		// One dedicated thread per Statistics instance; it is never quit here, so its looper lives
		// as long as the process.
		HandlerThread statisticsThread = new HandlerThread("StatisticsSender", Process.THREAD_PRIORITY_BACKGROUND);
		statisticsThread.start();
		// getLooper blocks until the started thread has prepared its looper.
		mStatisticsLooper = statisticsThread.getLooper();
		mStatisticsHandler = new StatisticsHandler(mStatisticsLooper);
	}

	public StatisticsSender getStatisticsSender() {
		return statisticsSender;
	}

	/**
	 * Sends event
	 *
	 * @param eventName
	 *            Name of the events
	 * @param args
	 *            Name-value pairs of event arguments.
	 */
	protected void event(String eventName, Object... args)
	{
		event(eventName, new Date(), args);
	}

	/**
	 * Sends event with given name, date and other arguments.
	 *
	 * @param eventName
	 *            Name of the event.
	 * @param eventTime
	 *            Time of the event.
	 * @param args
	 *            Name-value pairs of event arguments.
	 */
	protected void event(String eventName, Date eventTime, Object... args)
	{
		// Arguments are name, value pairs; with assertions off an odd trailing argument is
		// silently dropped.
		assert (args.length % 2 == 0);

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// For example args ("id", 5, "name", "x") gives two entries, id=5 and name=x.
		for(int i = 0; i < args.length / 2; i++)
		{
			assert (args[i * 2] instanceof String);
			parameters.put((String) args[i * 2], args[i * 2 + 1]);
		}
		event(eventName, eventTime, parameters);
	}

	/**
	 * Sends event
	 * 
	 * @param eventName
	 *            Name of the events
	 * @param parameters
	 *            Event parameters to send.
	 */
	protected void event(String eventName, Map<String, Object> parameters)
	{
		event(eventName, new Date(), parameters);
	}

	/**
	 * Sends event with given name, date and other arguments on the
	 * statistics thread.
	 *
	 * @param eventName
	 *            Name of the event.
	 * @param eventTime
	 *            Time of the event.
	 * @param parameters
	 *            Event parameters to send.
	 */
	protected void event(String eventName, Date eventTime, Map<String, Object> parameters)
	{
		// A null map is passed through to the sender unchanged.
		if(parameters != null)
		{
			for(Object item : parameters.values())
			{
				// Check if the parameter is of allowed type
				// int, string, float, long or boolean
				assert (item instanceof Integer ||
						item instanceof String ||
						item instanceof Float ||
						item instanceof Long ||
						item instanceof Boolean);
			}
		}
		// Only the map reference is queued; changing it after this call can alter what the sender
		// sees.
		mStatisticsHandler.sendMessage(mStatisticsHandler.obtainMessage(MESSAGE_EVENT, new StatisticsItem(eventName, eventTime, parameters)));
	}

	/**
	 * Starts the action with given index. Saves the time of action start.
	 *
	 * @param actionIndex
	 *            Index of the action to start without any check fo previously
	 *            started action with same index.
	 */
	protected void startAction(int actionIndex)
	{
		// Keeps explicit indices below the 0 to 999 range used by random indices; both share one
		// map.
		assert (actionIndex < 1000);
		actionsStartTime.put(actionIndex, System.currentTimeMillis());
	}

	/**
	 * Starts an action and generates randomly its index.
	 *
	 * @return Generated action index
	 */
	protected int startAction()
	{
		// Index is random in 0 to 999, so two open actions can collide and the later start time
		// overwrites the earlier.
		int actionIndex = rnd.nextInt(1000);
		actionsStartTime.put(actionIndex, System.currentTimeMillis());
		return actionIndex;
	}

	/**
	 * Stops the started action by action index and sends the event.
	 *
	 * @param actionIndex
	 *            Action index.
	 * @param eventName
	 *            Name of the event to send
	 * @param args
	 *            Additional event parameters as name-value pairs.
	 */
	protected void stopAction(int actionIndex, String eventName, Object... args)
	{
		long stopTime = System.currentTimeMillis();
		// Throws NullPointerException when no action with this index was started; the entry is not
		// removed afterwards.
		long duration = stopTime - actionsStartTime.get(actionIndex);

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// Duration is a Long in milliseconds; a caller argument named "duration" replaces it.
		parameters.put("duration", duration);
		for(int i = 0; i < args.length / 2; i++)
		{
			assert (args[i * 2] instanceof String);
			parameters.put((String) args[i * 2], args[i * 2 + 1]);
		}

		event(eventName, new Date(), parameters);
	}
}
