package com.drarovik.list.items;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.drarovik.utils.LayoutUtils;

/**
 * Base class for any list item.
 *
 * @param <T>
 *            Type of the data object to be used for items.
 */
public abstract class BaseListItem<T>
{
	/**
	 * The context of parent activity or other context that holds current item
	 */
	protected Context			context;

	/**
	 * Handler instance to use to update list item
	 */
	protected Handler			handler;

	/**
	 * Root view of the item. This view exists as long as we call
	 * {@link #getView()} function. Actually it would be created during the
	 * first call of {@link #getView()} function and would be saved as instance
	 * member of class.
	 */
	private View				rootLayout;

	/**
	 * Data objects binded to current item
	 */
	private T	data;

	/**
	 * Constructor of the abstract class with context of current item.
	 *
	 * @param context
	 *            Context object.
	 */
	public BaseListItem(Context context)
	{
		super();
		this.context = context;

		// The Handler binds to the looper of the constructing thread, so items must be created on
		// a thread with a looper, normally the UI thread.
		this.handler = new Handler();
	}

	/**
	 * Gets the identifier of layout resource.
	 *
	 * @return
	 *         Identifier of layout resource
	 */
	protected abstract int getItemLayoutId();

	/**
	 * Method is called first time the {@link #getView()} function is called,
	 * right after the layout is loaded. This function should initialize all
	 * necessary resources.
	 */
	protected abstract void initLayout();

	/**
	 * This method is called only if long tap is performed on current item.
	 *
	 * @return
	 *         True if item wants to consume current event and false otherwise.
	 */
	public abstract boolean onLongClick();

	/**
	 * Method is called only when current item is selected.
	 */
	public abstract void onSelect();

	/**
	 * Gets the known list item view.
	 *
	 * @return
	 *         List item view.
	 */
	public final View getView()
	{
		// The view is inflated once and kept; later calls return the same instance, so initLayout
		// runs only once per item.
		if (rootLayout == null)
		{
			rootLayout = LayoutUtils.loadLayout(context, getItemLayoutId());
			// Runs after the layout is stored, so initLayout may call getView without inflating
			// again.
			initLayout();
		}
		return rootLayout;
	}

	/**
	 * Gets the data object binded to static item
	 *
	 * @return
	 *         Data object or null
	 */
	public T getData()
	{
		return data;
	}

	/**
	 * Sets the data object to be binded to the static item.
	 *
	 * @param data
	 *            Data object to be binded to the static item.
	 */
	protected void setData(T data)
	{
		this.data = data;
	}

	/**
	 * Updates the view with given data object.
	 * <p>
	 * The default implementation just stores the data object and makes sure
	 * the view is created.
	 *
	 * @param handler
	 *            Handler instance that can be used to run the update.
	 * @param data
	 *            Data item to be binded to the static item.
	 * @param position
	 *            Position of the item in the list.
	 */
	public void update(Handler handler, T data, int position)
	{
		setData(data);
		// Forces the view to exist, so subclasses overriding update can rely on initLayout having
		// run.
		getView();
	}
}
