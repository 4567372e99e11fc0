package com.drarovik.statistics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Composite statistics sender. It is possible to add several senders to be able
 * to send infor via all of them at the same time.
 */
public class CompositeSender implements StatisticsSender
{
	/**
	 * Container of senders included into composite.
	 */
	private ArrayList<StatisticsSender>	items	= new ArrayList<StatisticsSender>();

	/**
	 * Adds new statistics sender
	 *
	 * @param sender
	 *            The statistics sender item.
	 */
	public void add(StatisticsSender sender)
	{
		// Duplicates are allowed; a sender added twice receives every call twice.
		items.add(sender);
	}

	/**
	 * Removes inner statistics sender.
	 *
	 * @param sender
	 *            The statistics sender item.
	 */
	public void remove(StatisticsSender sender)
	{
		// Removes only the first occurrence of a sender added more than once.
		items.remove(sender);
	}

	/**
	 * Clears senders internal list.
	 */
	public void clear()
	{
		items.clear();
	}

	@Override
	public void sendEvent(String eventName, Date eventTime, Map<String, Object> parameters)
	{
		// Calls are made in insertion order on the caller's thread; an exception from one sender
		// stops the later ones.
		for(StatisticsSender item : items)
		{
			item.sendEvent(eventName, eventTime, parameters);
		}
	}
 
	@Override
	public void start(Context context)
	{
		for(StatisticsSender item : items)
		{
			item.start(context);
		}
	}
   
	@Override
	public void stop(Context context)
	{
		for(StatisticsSender item : items)
		{
			item.stop(context);
		}
	}

	@Override
	public void openPage(String pageName)
	{
		for(StatisticsSender item : items)
		{
			item.openPage(pageName);
		}
	}
}
