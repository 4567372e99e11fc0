package com.drarovik.list.items;

import android.content.Context;

/**
 * The base class for creators of sectioned list items.
 * <p>
 * The difference from the regular {@link ListItemCreator} is that this creator
 * is able to create two types of items simultaneously. First type represents
 * the section item and second type represents the single data item that belongs
 * to current section.
 *
 */
public abstract class SectionListItemCreator<T, D>
{
	/**
	 * Context object of current creator.
	 */
	private Context	context;

	/**
	 * Constructor of abstract class
	 *
	 * @param context
	 *            Context object.
	 */
	public SectionListItemCreator(Context context)
	{
		// Sections need separate header and item factories, so this class does not extend
		// ListItemCreator.
		super();
		this.context = context;
	}

	/**
	 * Gets the context object of current creator.
	 *
	 * @return
	 *         Context object of current creator.
	 */
	public Context getContext()
	{
		return context;
	}

	/**
	 * Creates new section item view for given subject object.
	 *
	 * @param headerData
	 *            Subject object that represents the section header.
	 * @return
	 *         Created list item.
	 */
	public abstract BaseListItem<?> createHeader(T headerData);

	/**
	 * Creates new data item for one of the object grouped in some section.
	 *
	 * @param headerData
	 *            Subject object of the section that contains current data.
	 * @param itemData
	 *            Data object for current item.
	 * @return
	 *         Created list item.
	 */
	public abstract BaseListItem<?> createItem(T headerData, D itemData);

	/**
	 * Gets the class of the subject objects that this creator is able to
	 * handle.
	 *
	 * @param headerData
	 *            Subject object that represents the section header.
	 * @return
	 *         Class of the subject objects that this creator is able to handle.
	 */
	public abstract Class<?> getHeaderClass(T headerData);

	/**
	 * Gets the class of the item objects that this creator is able to handle.
	 *
	 * @param headerData
	 *            Subject object that represents the section header.
	 * @param itemData
	 *            Data object that represents current item
	 * @return
	 *         Class of the item objects that this creator is able to handle.
	 */
	public abstract Class<?> getItemClass(T headerData, D itemData);
}
