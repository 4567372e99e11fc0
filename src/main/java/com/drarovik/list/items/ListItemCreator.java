package com.drarovik.list.items;

import android.content.Context;

/**
 * The base class for any list item creators.
 * <p>
 * Class is used to provide single interface to create list item controls for
 * creator classes.
 */
public abstract class ListItemCreator<T>
{
	/**
	 * Context instance of parent activity or other context that holds current
	 * creator.
	 */
	private Context	context;

	/**
	 * Constructor of abstract class
	 *
	 * @param context
	 *            Context object.
	 */
	public ListItemCreator(Context context)
	{
		super();
		this.context = context;
	}

	/**
	 * Gets the context object.
	 *
	 * @return
	 *         Context object.
	 */
	public Context getContext()
	{
		return context;
	}

	/**
	 * Creates list item for given data item.
	 *
	 * @param data
	 *            Data object to be binded to the item.
	 * @return
	 *         List item object.
	 */
	public abstract BaseListItem<T> create(T data);

	/**
	 * Gets the number of item types that can be created by current creator.
	 *
	 * @return
	 *         Number of items that can be created by current creator.
	 */
	public int getTypeCount()
	{
		// Subclasses returning more than one type must keep getType within 0 to getTypeCount() -
		// 1.
		return 1;
	}

	/**
	 * Gets the type of the list item that current data object should be
	 * binded to.
	 *
	 * @param data
	 *            Data object to be binded to list item.
	 * @return
	 *         Type of the list item.
	 */
	public int getType(T data)
	{
		// Default puts every data object in the single type 0.
		return 0;
	}
}
