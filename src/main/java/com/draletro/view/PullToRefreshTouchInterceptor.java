package com.draletro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Pull-to-refresh list whose list is a {@link TouchInterceptor}. The library puts its loading row
 * in front of the list as a header, so list positions count one header row.
 */
public class PullToRefreshTouchInterceptor extends PullToRefreshListView {

	public PullToRefreshTouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createListView(Context context, AttributeSet attrs) {
		return new TouchInterceptor(context, attrs);
	}

	public TouchInterceptor getTouchInterceptor() {
		return (TouchInterceptor) getRefreshableView();
	}
}
