/*
 * Adds pull-to-refresh and load-more to a ListView through a header and a footer view around the
 * adapter rows. The header is hidden with a negative top padding equal to its measured height;
 * dragging down while the list is at its top reveals it at half the finger's distance, and
 * releasing once it is fully shown moves to refreshing and calls onRefresh. Reaching the last row
 * while scrolling, or tapping the footer, calls onLoadMoring. Both paths stay locked until the
 * caller calls onRefreshFinish, which also resets the header and footer. dispatchTouchEvent
 * records whether the last gesture was a tap so click handlers can tell taps from drags.
 */
package com.lorredor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorredor.xiaoneitong.R;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 列表有一个头部（下拉刷新）和一个尾部（加载更多），onItemClick中的position从头部算起，第一条数据的position为1。
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	// 头部状态
	private static final int STATE_IDLE = 0;
	/**
	 * The header goes from idle to pull-down while partly shown, to release once fully shown, and
	 * to refreshing on release.
	 */
	private static final int STATE_PULL_DOWN_REFRESH = 1;
	private static final int STATE_RELEASE_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	// 手指移动距离与头部拉出距离的比例
	private static final int PULL_RATIO = 2;

	private View headerView;
	private ImageView arrowImg;
	private ProgressBar headerProgress;
	private TextView headerStateTxt;
	// 头部完全显示时的高度
	private int headerHeight;
	/**
	 * Any state other than idle blocks load-more.
	 */
	private int headerState = STATE_IDLE;

	private ProgressBar footerProgress;
	private TextView footerStateTxt;
	/**
	 * Set when a load-more starts and cleared only by onRefreshFinish, so another page cannot be
	 * requested in between.
	 */
	private boolean isLoadingMore = false;

	/**
	 * Must be set before the user can refresh or reach the end, since both paths call it without a
	 * check.
	 */
	private OnRefreshListener mOnRefreshListener;

	private int touchSlop;
	private float downX;
	private float downY;
	// 开始下拉时手指的位置，-1表示还没有开始
	private float pullStartY = -1;
	// 本次触摸是否拉出了头部
	private boolean isPulled = false;
	// 最近一次触摸是否是点击（没有拖动）
	private boolean isItemClicked = true;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		initHeaderView(context);
		initFooterView(context);
		setOnScrollListener(this);
	}

	private void initHeaderView(Context context) {
		headerView = LayoutInflater.from(context).inflate(
				R.layout.activity_listview_refresh_header, this, false);
		arrowImg = (ImageView) headerView.findViewById(R.id.iv_listview_header_down_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pb_listview_header_progress);
		headerStateTxt = (TextView) headerView.findViewById(R.id.tv_listview_header_state);

		// Measuring with unspecified specs gives the header's natural height before the list has
		// laid it out.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// A padding of minus the full height pushes the header's content above the top edge, which
		// hides it.
		setHeaderPaddingTop(-headerHeight);
		// 头部不可选中，点击头部不会回调onItemClick
		addHeaderView(headerView, null, false);
	}

	private void initFooterView(Context context) {
		View footerView = LayoutInflater.from(context).inflate(
				R.layout.activity_listview_refresh_footer, this, false);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pb_listview_footer_progress);
		footerStateTxt = (TextView) footerView.findViewById(R.id.tv_listview_footer_state);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// 尾部不可选中，点击尾部只触发加载更多
		addFooterView(footerView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 最近一次触摸是点击而不是拖动（下拉或滚动）
	 */
	public boolean isItemClicked() {
		return isItemClicked;
	}

	/**
	 * 刷新或加载完成，头部和尾部恢复初始状态
	 */
	public void onRefreshFinish() {
		setHeaderState(STATE_IDLE);
		setHeaderPaddingTop(-headerHeight);
		isLoadingMore = false;
		footerProgress.setVisibility(View.GONE);
		footerStateTxt.setText("加载更多");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Per-gesture values are reset on every down, so a pull is measured afresh each time.
			pullStartY = -1;
			isPulled = false;
			isItemClicked = true;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (Math.abs(ev.getX() - downX) > touchSlop
					|| Math.abs(ev.getY() - downY) > touchSlop) {
				isItemClicked = false;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// While a refresh or load is running, moves fall through to normal list scrolling.
			if (headerState == STATE_REFRESHING || isLoadingMore) {
				break;
			}
			if (!isAtTop()) {
				// Clearing the start while not at the top makes the pull start from where the list
				// first reaches the top, not from the finger-down point.
				pullStartY = -1;
				break;
			}
			if (pullStartY < 0) {
				pullStartY = ev.getY();
			}
			// With PULL_RATIO 2 and a header 80 px tall, moving 120 px gives distance 60 and
			// padding -20 (pull-down), and moving 160 px gives padding 0 (release).
			int distance = (int) ((ev.getY() - pullStartY) / PULL_RATIO);
			if (distance > 0) {
				if (!isPulled) {
					isPulled = true;
					// 取消列表自身对这次触摸的处理（点击、长按、滚动）
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				int paddingTop = -headerHeight + distance;
				setHeaderPaddingTop(paddingTop);
				setHeaderState(paddingTop >= 0 ? STATE_RELEASE_REFRESH
						: STATE_PULL_DOWN_REFRESH);
				// Consuming pull moves keeps the list from scrolling while the header is being
				// dragged.
				return true;
			} else if (isPulled) {
				// 推回去了
				setHeaderPaddingTop(-headerHeight);
				setHeaderState(STATE_IDLE);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pull that never reached release snaps back to hidden; a header already refreshing
			// is left as it is.
			pullStartY = -1;
			if (isPulled) {
				if (headerState == STATE_RELEASE_REFRESH) {
					setHeaderPaddingTop(0);
					setHeaderState(STATE_REFRESHING);
					// The header stays open at padding 0 until onRefreshFinish is called.
					mOnRefreshListener.onRefresh();
				} else if (headerState != STATE_REFRESHING) {
					setHeaderPaddingTop(-headerHeight);
					setHeaderState(STATE_IDLE);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this fires when the footer is the last
		// visible position, either when the list comes to rest or when a fling starts with the
		// footer in view.
		if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				&& !isPulled && getLastVisiblePosition() >= getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private void loadMore() {
		// Nothing happens while another load is running or the header is not idle, so one tap or
		// scroll cannot start two requests.
		if (isLoadingMore || headerState != STATE_IDLE) {
			return;
		}
		isLoadingMore = true;
		footerProgress.setVisibility(View.VISIBLE);
		footerStateTxt.setText("正在加载…");
		mOnRefreshListener.onLoadMoring();
	}

	// 列表是否在最顶端（头部可见）
	private boolean isAtTop() {
		// Position 0 is the header, and the top check makes sure the first child is not scrolled
		// partly off the top; an empty child list counts as top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0
				|| getChildAt(0).getTop() >= getListPaddingTop());
	}

	// 头部的根布局不设padding，只用paddingTop把头部拉出或藏起
	private void setHeaderPaddingTop(int paddingTop) {
		// Left, right and bottom are set to 0 each time, which is why the header's root layout
		// must not use its own padding.
		headerView.setPadding(0, paddingTop, 0, 0);
	}

	private void setHeaderState(int state) {
		headerState = state;
		// The arrow is hidden while refreshing and points the other way, rotated 180 degrees, in
		// the release state, where the spinner stays hidden.
		arrowImg.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		arrowImg.setRotation(state == STATE_RELEASE_REFRESH ? 180 : 0);
		headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_REFRESHING) {
			headerStateTxt.setText("正在刷新…");
		} else if (state == STATE_RELEASE_REFRESH) {
			headerStateTxt.setText("松开刷新");
		} else {
			headerStateTxt.setText("下拉刷新");
		}
	}
}
