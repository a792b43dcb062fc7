/*
 * Adds pull-to-refresh to a ListView through a header row that init measures once and hides with a
 * top padding of minus its height. onTouchEvent records a start Y once the first visible index is
 * 0, opens the header by half the drag distance and switches between the pull and release hints at
 * the full header height. Lifting the finger in the release state pins the header open, shows the
 * spinner and calls the listener, and it stays that way until onRefreshComplete. firstItemIndex
 * changes only through onScroll, so until that is called every drag counts as starting at the top.
 */
package com.drasavia.huanhan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新列表：第一行是刷新头部，平时用负的上边距藏起来。
 * 滚动监听由界面设置，再把 onScroll/onScrollStateChanged 转给本列表。
 */
public class PullToRefreshListView extends ListView {
	private static final int PULL_TO_REFRESH = 0;	// 下拉刷新（含隐藏）
	private static final int RELEASE_TO_REFRESH = 1;	// 松开刷新
	private static final int REFRESHING = 2;	// 正在刷新

	private LinearLayout headView;
	private TextView tipsTextview;
	private ProgressBar progressBar;
	/**
	 * Set once in init; both the hidden padding and the release threshold are derived from it.
	 */
	private int headContentHeight;

	private int firstItemIndex;
	/**
	 * Set by the event that records startY and cleared on every up or cancel, so one gesture
	 * records its start only once.
	 */
	private boolean isRecored;
	private int startY;
	private int state = PULL_TO_REFRESH;

	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Sizes below are dp turned into pixels; for example, at density 2.0 the 50dp minimum is
		// 100px and the spinner is 48px.
		float density = context.getResources().getDisplayMetrics().density;

		// 外层只用来设上边距；最小高度放在内层，否则负边距藏不住
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		content.setMinimumHeight((int) (50 * density));
		headView.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		progressBar = new ProgressBar(context);
		int size = (int) (24 * density);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(size, size);
		plp.rightMargin = (int) (8 * density);
		content.addView(progressBar, plp);
		progressBar.setVisibility(View.GONE);

		tipsTextview = new TextView(context);
		tipsTextview.setText("下拉刷新");
		content.addView(tipsTextview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		headView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// 量出头部高度，再用负的上边距藏起来
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headView.measure(spec, spec);
		headContentHeight = headView.getMeasuredHeight();
		// With a 100px header the padding is -100, so the row takes no visible space.
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();

		addHeaderView(headView, null, false);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 下拉只看第一可见行，滚动状态不影响
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// If the down came while the list was not at its top, recording starts at the first
			// move that sees firstItemIndex 0, and the pull is measured from there.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				int dy = tempY - startY;
				if (dy > 0) {
					// The header follows half the finger distance: a 100px header and a 120px drag
					// give padding 60 - 100 = -40, so 60px show; from a drag of 200px, dy/2
					// reaches 100 and the state becomes RELEASE_TO_REFRESH.
					headView.setPadding(0, dy / 2 - headContentHeight, 0, 0);
					if (dy / 2 >= headContentHeight)
						changeState(RELEASE_TO_REFRESH);
					else
						changeState(PULL_TO_REFRESH);
				} else {
					changeState(PULL_TO_REFRESH);
					headView.setPadding(0, -headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Once refreshing, up and cancel leave the header open; only onRefreshComplete hides
			// it.
			if (state != REFRESHING) {
				// A cancel in the release state does not refresh; it takes the else branch and
				// hides the header.
				if (state == RELEASE_TO_REFRESH
						&& (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					changeState(REFRESHING);
					if (refreshListener != null)
						refreshListener.onRefresh();
				} else {
					changeState(PULL_TO_REFRESH);
					headView.setPadding(0, -headContentHeight, 0, 0);
				}
			}
			isRecored = false;
			break;
		}
		// Every path passes the event on, so the list also scrolls with the same gesture.
		return super.onTouchEvent(event);
	}

	// 切换头部的提示和进度条
	private void changeState(int newState) {
		state = newState;
		switch (state) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("松开刷新");
			break;
		case REFRESHING:
			// Padding 0 shows the header at exactly its full height, however far it was dragged.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText("正在刷新...");
			break;
		default:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉刷新");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	// 刷新完成，回到隐藏的下拉状态
	public void onRefreshComplete() {
		changeState(PULL_TO_REFRESH);
		headView.setPadding(0, -headContentHeight, 0, 0);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
