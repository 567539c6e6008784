/*
 * ScrollView that reports each new vertical scroll offset to one optional listener, after the
 * scroll has been applied.
 */
package com.jalberia.myscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 把滚动位置y通知给监听者的ScrollView
 */
public class MyScrollView extends ScrollView {
	private OnScrollListener onScrollListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			// Only t, the new vertical offset, is passed on; the horizontal and previous values
			// are not reported.
			onScrollListener.onScroll(t);
		}
	}

	public interface OnScrollListener {
		void onScroll(int y);
	}
}
