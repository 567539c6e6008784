/*
 * ViewPager that moves forward one page per interval, using a Handler on the thread that created
 * it. The task posts itself again on every run, so it keeps ticking until stopAutoScroll removes
 * it.
 */
package com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 自动翻页的ViewPager：startAutoScroll后每隔interval毫秒翻到下一页，最后一页之后回到第一页
 */
public class AutoScrollViewPager extends ViewPager {
	/**
	 * Delay in milliseconds between page turns.
	 */
	private long interval = 2000;
	private final Handler handler = new Handler();
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			// With no adapter or a single page, a tick changes nothing but still schedules the
			// next one.
			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 1) {
				int next = getCurrentItem() + 1;
				// From the last page it jumps to page 0 without animation, so a count of 3 runs 0,
				// 1, 2, 0.
				if (next >= count) {
					setCurrentItem(0, false);
				} else {
					setCurrentItem(next, true);
				}
			}
			// The interval is read again on each run, so setInterval takes effect from the next
			// tick.
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//翻页间隔（毫秒）
	public void setInterval(long interval) {
		this.interval = interval;
	}

	//开始自动翻页（重复调用只保留一个计时）
	public void startAutoScroll() {
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, interval);
	}

	//停止自动翻页
	public void stopAutoScroll() {
		handler.removeCallbacks(scrollTask);
	}
}
