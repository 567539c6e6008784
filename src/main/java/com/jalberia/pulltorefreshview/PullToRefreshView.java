/*
 * LinearLayout that places an AdapterView between a refresh header and a load footer and drives
 * both through one value, the header's top margin. onInterceptTouchEvent takes over a gesture only
 * when the list is at its top or bottom and the finger has passed the touch slop. onTouchEvent
 * then moves the margin and updates the header or footer state. On release it either holds the
 * refreshing position and calls the listener or snaps back. The owner must call the matching
 * complete method to hide the header or footer again.
 */
package com.jalberia.pulltorefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.R;

/**
 * 下拉刷新、上拉加载更多的容器：XML中的子视图为列表(AdapterView)，
 * 顶部加刷新头(refresh_header)，底部加加载尾(refresh_footer)。
 * 头部用负的topMargin隐藏；下拉时减小负值露出头部，上拉时加大负值把整体上移露出尾部。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Header and footer states. The pull directions have their own numbers and live only in
	 * pullState, where 0 means no pull is under way.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;
	// 手指移动距离与头尾移动距离之比
	private static final float PULL_RATIO = 0.5f;

	private View headerView;
	private View footerView;
	private ImageView headerImage;
	private ImageView footerImage;
	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private TextView headerText;
	private TextView headerUpdated;
	private TextView footerText;
	private int headerHeight;
	private int footerHeight;
	private int headerState = PULL_TO_REFRESH;
	private int footerState = PULL_TO_REFRESH;
	private int pullState = 0;
	/**
	 * Raw screen Y of the touch start, reset when a pull is taken over.
	 */
	private int startY;
	private int touchSlop;
	private AdapterView<?> adapterView;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Moves shorter than this stay with the list.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		//刷新头放在最前面，并向上隐藏
		headerView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdated = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured without limits because the view is not laid out yet; this height also sets how
		// far the user must pull.
		headerHeight = measureHeight(headerView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// A negative margin equal to its own height pushes the header just above the visible area.
		params.topMargin = -headerHeight;
		// Added in the constructor, before the XML children, so it becomes the first child.
		addView(headerView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		//加载尾放在最后，列表占满时它在可见区域之下
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		footerImage = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		footerHeight = measureHeight(footerView);
		// Added after the XML children, so it is the last child and shows only when the whole
		// content is shifted up.
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
		//XML中定义的列表
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) child;
				break;
			}
		}
	}

	private int measureHeight(View view) {
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Raw coordinates are used because this view moves while being pulled, which would shift
		// event-local Y.
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// No new pull starts while a refresh or load is running, and small moves stay with the
			// list.
			if (headerState == REFRESHING || footerState == REFRESHING
					|| Math.abs(y - startY) < touchSlop) {
				break;
			}
			if (y > startY && isListAtTop()) {
				pullState = PULL_DOWN;
			} else if (y < startY && isListAtBottom()) {
				pullState = PULL_UP;
			} else {
				break;
			}
			//从接管的位置开始计算拉动距离，头尾不跳动
			startY = y;
			return true;
		}
		// Returning false leaves the events with the list until a pull direction is chosen.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Without an active pull, for example a touch outside the list, default handling applies.
		if (pullState == 0) {
			return super.onTouchEvent(e);
		}
		// Half the finger distance, so a move of 200 px gives an offset of 100.
		int offset = (int) (((int) e.getRawY() - startY) * PULL_RATIO);
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (pullState == PULL_DOWN) {
				// With header height 60, an offset of 100 gives top 40; top reaching 0 means the
				// header is fully shown, which arms the refresh. Moving back above the start point
				// clamps at the hidden position.
				int top = -headerHeight + Math.max(offset, 0);
				setHeaderTopMargin(top);
				setHeaderState(top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			} else {
				// Pulling up makes the margin more negative, which shifts the list up and brings
				// the footer into view. With header 60 and footer 50, an offset of -50 gives top
				// -110, and 110 equals 60 + 50, which arms loading.
				int top = -headerHeight + Math.min(offset, 0);
				setHeaderTopMargin(top);
				setFooterState(-top >= headerHeight + footerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// pullState is cleared before any listener runs, so the next gesture starts with no
			// pull.
			int state = pullState;
			pullState = 0;
			if (state == PULL_DOWN && headerState == RELEASE_TO_REFRESH) {
				// Margin 0 keeps the whole header visible while refreshing.
				setHeaderTopMargin(0);
				setHeaderState(REFRESHING);
				if (onHeaderRefreshListener != null) {
					onHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else if (state == PULL_UP && footerState == RELEASE_TO_REFRESH) {
				// Holds the content shifted up by the header plus footer height, so the footer
				// stays visible while loading.
				setHeaderTopMargin(-(headerHeight + footerHeight));
				setFooterState(REFRESHING);
				if (onFooterRefreshListener != null) {
					onFooterRefreshListener.onFooterRefresh(this);
				}
			} else {
				// Not armed, so the header snaps back to hidden and both labels reset.
				setHeaderTopMargin(-headerHeight);
				setHeaderState(PULL_TO_REFRESH);
				setFooterState(PULL_TO_REFRESH);
			}
			break;
		}
		// Every event of a taken-over gesture is consumed here.
		return true;
	}

	//列表是否已在顶部（空列表算在顶部）
	private boolean isListAtTop() {
		// An empty list counts as being at the top; without a list, pulling down is never allowed.
		if (adapterView != null) {
			View first = adapterView.getChildAt(0);
			return first == null || (adapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= adapterView.getPaddingTop());
		}
		return false;
	}

	//列表是否已在底部（空列表算在底部）
	private boolean isListAtBottom() {
		if (adapterView != null) {
			// With no children the last child is null, so an empty list counts as being at the
			// bottom. Otherwise the last item must be visible and its bottom must lie inside the
			// bottom padding.
			View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
			return last == null || (adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
					&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom());
		}
		return false;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again requests a new layout, which moves every child below the
		// header.
		headerView.setLayoutParams(params);
	}

	private void setHeaderState(int state) {
		// Skips repeated states, because every move event calls this.
		if (headerState == state) {
			return;
		}
		headerState = state;
		// The arrow turns 180 degrees once releasing would refresh, and the spinner replaces it
		// while refreshing.
		headerImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		headerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		headerText.setText(state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
				: R.string.pull_to_refresh_pull_label);
	}

	private void setFooterState(int state) {
		if (footerState == state) {
			return;
		}
		footerState = state;
		footerImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		footerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		footerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		footerText.setText(state == REFRESHING ? R.string.pull_to_refresh_footer_refreshing_label
				: state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_footer_release_label
				: R.string.pull_to_refresh_footer_pull_label);
	}

	//刷新完成，隐藏头部
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-headerHeight);
		setHeaderState(PULL_TO_REFRESH);
	}

	//刷新完成，隐藏头部并显示更新时间
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		headerUpdated.setText(lastUpdated);
		headerUpdated.setVisibility(View.VISIBLE);
		onHeaderRefreshComplete();
	}

	//加载完成，隐藏尾部
	public void onFooterRefreshComplete() {
		// The footer is shown only by shifting the header up, so restoring the header margin hides
		// it.
		setHeaderTopMargin(-headerHeight);
		setFooterState(PULL_TO_REFRESH);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
