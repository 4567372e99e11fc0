/*
 * Draws a substitute action bar on platforms without one. onCreate drops the system title and
 * reads the manifest's split option. setContentView wraps the layout in a frame that holds a top
 * bar and a bottom split bar. onPostCreate then puts either a back button or a title in the top
 * bar and lays out action buttons. Menus inflated through the wrapping inflater record which item
 * ids ask to be shown as actions; those ids become buttons and are hidden from the system options
 * menu.
 */
package com.draletro.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.util.AndroidXmlUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionBarHelperBase extends ActionBarHelper {

	/**
	 * Stores the set of IDs of action items defined with
	 * <code>showAsAction="ifRoom"</code> or
	 * <code>showAsAction="always"</code>. When {@link #onCreateOptionsMenu(android.view.Menu)} fires,
	 * items whose IDs are contained in this set are hidden, since they have been rendered in the
	 * compatibility action bar.
	 */
	protected Set<Integer> mActionItemIds = new HashSet<Integer>();

	// Menu metadata attribute constants
	private static final String MENU_ATTR_ID			= "id";
	private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";
	private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";

	/**
	 * True only when the manifest asks to split when narrow and the activity starts in a
	 * non-landscape orientation. It decides whether actions go to the bottom bar.
	 */
	private boolean	mSplitActionBar;

	/**
	 * Read only in setupActionBar, so setBackShown must be called before onPostCreate; a later
	 * change does not rebuild the bar.
	 */
	private boolean	mBackShown;

	public ActionBarHelperBase(Activity activity) {
		super(activity);
	}

	/**
	 * Must run before setContentView, because the window rejects feature requests once content has
	 * been added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// hide the system title, the compatibility action bar replaces it
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final int uiOptions = AndroidXmlUtils.loadUiOptionsFromManifest(mActivity);

		boolean splitWhenNarrow = (uiOptions & ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW) != 0;

		// A portrait or undefined orientation counts as narrow. Without the manifest flag, the
		// field keeps its default of false.
		if (splitWhenNarrow)
			mSplitActionBar = mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

    @Override
    public void setContentView(final int layoutResId) {
        // The layout goes into the inner container, so both bars stay around it. When the bar is
        // not split, the bottom bar is set to GONE, but it stays in the tree and lookups by its id
        // still find it.
        final ViewGroup contentView = createSplitLayout();
        mActivity.getLayoutInflater().inflate(layoutResId, contentView);

        // скрываем лишний сплит
		if (!mSplitActionBar)
            getSplitActionBarCompat().setVisibility(View.GONE);
    }

    /**
     * The content id is cleared from the outer frame before the inner container takes it.
     * Otherwise a lookup from the decor view would reach the outer frame first, and fragments
     * would be added beside the wrapper rather than inside it.
     */
    private ViewGroup createSplitLayout() {
        final ViewGroup originalContentView = (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        final ViewGroup splitRoot = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.activity_split_actionbar, null);
        originalContentView.addView(splitRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // в оригинальной вьювэ находим вью-контейнер контента, ему присваиваем content
        final ViewGroup contentView = (ViewGroup) splitRoot.findViewById(R.id.activity_content);
        // у оригинальной вьюхи удаляем ID content, так как он ушел выше и будет пересоздан
        originalContentView.setId(View.NO_ID);
        // устанавливаем id-шник пересозданной вьюхи
        contentView.setId(android.R.id.content);
        return contentView;
    }


    @Override
	public void onPostCreate(Bundle savedInstanceState) {
		// The bar is set up before the menu, so the action container exists when buildMenu looks
		// it up. Running after onCreate means the title and the back flag are already set.
		setupActionBar();
		buildMenu();
	}

	private void buildMenu() {
		final SimpleMenu menu = new SimpleMenu(mActivity);
		// Has the activity fill a throwaway menu. If the activity inflates through
		// getMenuInflater, this is when the action ids get recorded, which is before the check
		// below.
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

		// Lets the activity disable items before their enabled state is checked below.
		mActivity.onPrepareOptionsMenu(menu);

		// fill the container with a custom action container layout
		final ViewGroup actionsContainer = getActionsContainer();
		if (actionsContainer != null) {
			// Clearing first means a rebuild through invalidateOptionsMenu replaces the buttons
			// instead of adding a second set.
			actionsContainer.removeAllViews();

			// for each of the items in the original menu
			for (int index = 0; index < menu.size(); index++) {
				MenuItem item = menu.getItem(index);

				// Only enabled items recorded as always or ifRoom become buttons. For example,
				// with items A set to always and B set to never, only A gets a button.
				if (!mActionItemIds.contains(item.getItemId()))
					continue;

				// skip disabled items
				if (!item.isEnabled())
					continue;

				// add the menu option
				addActionItemCompatFromMenuItem(item, actionsContainer, mSplitActionBar);
			}
		}
	}

	/**
	 * With a split bar, actions go straight into the bottom bar; otherwise they go into the action
	 * container inside the top bar. The result is null when the top bar is absent.
	 */
	private ViewGroup getActionsContainer() {
		ViewGroup actionsContainer;
		if (mSplitActionBar)
			actionsContainer = getSplitActionBarCompat();
		else {
			actionsContainer = getActionBarCompat();
			if (actionsContainer != null)
				actionsContainer = (ViewGroup) actionsContainer
						.findViewById(R.id.actionbar_action_container);
		}
		return actionsContainer;
	}

	private void setupActionBar() {
		final ViewGroup actionBar = getActionBarCompat();
		if (actionBar != null) {
			final ViewGroup actionBarMain = (ViewGroup) actionBar
					.findViewById(R.id.actionbar_compat_main_container);

			// Zero width with weight 1 lets the title take all the width its siblings leave.
			final LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

			final SimpleMenu tempMenu = new SimpleMenu(mActivity);

            if (mBackShown) {
				// add 'up' action item
                final SimpleMenuItem upItem = new SimpleMenuItem(tempMenu, android.R.id.home, 0, mActivity.getTitle());
                upItem.setIcon(mBackShown ? R.drawable.ab_home_as_up_white : R.drawable.ic_launcher);
				addActionItemCompatHomeFromMenuItem(upItem, actionBarMain, false);
			} else {
				// add 'title' text view
				final TextView titleText = new TextView(mActivity, null,
						R.attr.actionbarCompatTitleStyle);
				// onTitleChanged finds the title view by this id to update its text.
				titleText.setId(R.id.actionbar_compat_title);
				titleText.setLayoutParams(springLayoutParams);
				titleText.setText(mActivity.getTitle());
				actionBarMain.addView(titleText);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// this removes all items that also appear in the compatibility action
		// bar, so the system menu is not cluttered
		for (Integer id : mActionItemIds) {
			// Every recorded id is hidden, including disabled ones that got no button, so each
			// recorded id must exist in this menu.
			menu.findItem(id).setVisible(false);
		}
		return true;
	}

	@Override
	public void invalidateOptionsMenu() {
		// Rebuilds the buttons from a fresh menu, which runs the activity's menu callbacks again.
		buildMenu();
	}

	@Override
	public void onTitleChanged(CharSequence title, int color) {
		// When the back button was built instead, no title view exists and nothing changes.
		TextView titleView = (TextView) mActivity.findViewById(R.id.actionbar_compat_title);
		if (titleView != null)
			titleView.setText(title);
	}

	public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
		// Wraps the platform inflater so that each inflate also records action ids.
		return new WrappedMenuInflater(mActivity, superMenuInflater);
	}

	private ViewGroup getActionBarCompat() {
		return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
	}

	private ViewGroup getSplitActionBarCompat() {
		return (ViewGroup) mActivity.findViewById(R.id.split_ab);
	}

	private View addActionItemCompatFromMenuItem(final MenuItem item, final ViewGroup actionBar,
			boolean fillSpace) {
		final int itemId = item.getItemId();

		// Home items get the home style and a wrap-content width. All other items get the item
		// style and the fixed button-width dimension.
		ImageButton actionButton = new ImageButton(mActivity, null,
				itemId == android.R.id.home ? R.attr.actionbarCompatItemHomeStyle
						: R.attr.actionbarCompatItemStyle);
		int width = itemId == android.R.id.home ? LayoutParams.WRAP_CONTENT : mActivity
				.getResources().getDimensionPixelOffset(R.dimen.actionbar_compat_button_width);
		actionButton.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		actionButton.setImageDrawable(item.getIcon());
		actionButton.setScaleType(ImageView.ScaleType.CENTER);
		actionButton.setContentDescription(item.getTitle());
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clicks go through the activity's menu-selection path, so they reach
				// onOptionsItemSelected just like picks from the system menu.
				mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		});

		View actionView;
		// In split mode each button sits centred in a frame with weight 1. Because all buttons
		// have the same width, three items each get a third of the bottom bar.
		if (fillSpace) {
			FrameLayout frameContainer = new FrameLayout(mActivity);
			actionView = frameContainer;
			FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
					actionButton.getLayoutParams());
			containerLp.gravity = Gravity.CENTER;
			frameContainer.addView(actionButton, containerLp);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					actionButton.getLayoutParams());
			lp.weight = 1;
			actionBar.addView(actionView, lp);
		} else {
			actionBar.addView(actionButton);
			actionView = actionButton;
		}
		return actionView;

	}

	private View addActionItemCompatHomeFromMenuItem(final MenuItem item, final ViewGroup actionBar,
			boolean fillSpace) {
		Button actionButton = new Button(mActivity, null, R.attr.actionbarCompatItemHomeStyle);
		actionButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
		actionButton.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		actionButton.setText(item.getTitle());
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		});

		actionBar.addView(actionButton);
		return actionButton;
	}

	@Override
	public void setCustomView(View view, boolean fillWidth) {
		ViewGroup actionBar = getActionBarCompat();
		if (actionBar != null) {
			ViewGroup customViewLayout = (ViewGroup) actionBar
					.findViewById(R.id.actionbar_compat_custom_view_container);
			// Any previous custom view is removed, so each call replaces rather than adds.
			customViewLayout.removeAllViews();
			// The container fills the width only when a view is given with fillWidth; passing null
			// shrinks it to wrap content.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					fillWidth && view != null ? LayoutParams.MATCH_PARENT
							: LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			customViewLayout.setLayoutParams(lp);
			if (view != null) {
				LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(
						fillWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				springLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				view.setLayoutParams(springLayoutParams);
				customViewLayout.addView(view);
				// A full-width custom view hides the title or back-button area, a wrap-width one
				// keeps it, and passing null restores it.
				toggleActionBarControlsVisibility(!fillWidth);
			} else
				toggleActionBarControlsVisibility(true);
		}
	}



	private void toggleActionBarControlsVisibility(boolean visible) {
		View container = mActivity.findViewById(R.id.actionbar_compat_main_container);
		if (container != null)
			container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setShown(boolean show) {
		super.setShown(show);
		final ViewGroup actionBar = getActionBarCompat();
		if (actionBar != null) {
			switchViewVisibilityAnimated(actionBar, show ? R.anim.slide_in_down : R.anim.slide_out_up, show);
		}

		final View splitActionBar = getSplitActionBarCompat();
		// The top bar is toggled whenever it exists, but the bottom bar only in split mode, so an
		// unsplit bottom bar stays hidden even when show is true.
		if (mSplitActionBar && splitActionBar != null) {
			switchViewVisibilityAnimated(splitActionBar, show ? R.anim.slide_in_up : R.anim.slide_out_down, show);
		}
	}

	private void switchViewVisibilityAnimated(final View view, final int animationId, final boolean visible) {
		// GONE rather than INVISIBLE lets the content take back the bar's space.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setBackShown(boolean show) {
		mBackShown = show;
	}

	/**
	 * Scans the menu XML for action ids, then delegates the real inflation to the wrapped platform
	 * inflater. mActionItemIds only grows, so ids from every menu inflated stay recorded.
	 */
	private class WrappedMenuInflater extends MenuInflater {

		MenuInflater mInflater;

		public WrappedMenuInflater(Context context, MenuInflater inflater) {
			super(context);
			mInflater = inflater;
		}

		@Override
		public void inflate(int menuRes, Menu menu) {
			loadActionBarMetadata(menuRes);
			mInflater.inflate(menuRes, menu);
		}

		private void loadActionBarMetadata(int menuResId) {
			XmlResourceParser parser = null;
			try {
				parser = mActivity.getResources().getXml(menuResId);

				int eventType = parser.getEventType();
				int itemId;
				int showAsAction;
				boolean eof = false;

				String menuTagName = "item";
				while (!eof) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equals(menuTagName)) {
								itemId = parser.getAttributeResourceValue(MENU_RES_NAMESPACE,
										MENU_ATTR_ID, 0);
								// Items without an android id are skipped, since 0 is what a
								// missing attribute returns.
								if (itemId == 0)
									break;
								// -1 marks a missing showAsAction attribute. Combined flags such
								// as ifRoom with withText match neither constant exactly, so those
								// items are not recorded.
								showAsAction = parser.getAttributeIntValue(MENU_RES_NAMESPACE,
										MENU_ATTR_SHOW_AS_ACTION, -1);
								if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS
										|| showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
									mActionItemIds.add(itemId);
								}
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							eof = true;
							break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				// Parse errors and read errors both surface as InflateException, so callers see a
				// single exception type.
				throw new InflateException("Error inflating menu XML", e);
			} catch (IOException e) {
				throw new InflateException("Error inflating menu XML", e);
			} finally {
				if (parser != null)
					parser.close();
			}
		}
	}
}
