/*
 * ViewPager that runs the same parent handling on both its intercept and touch paths, so the
 * parent is managed whether or not the pager has taken the gesture yet.
 */
package com.drasavia.huanhan.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * 图片翻页：放在列表行里时，横向滑动期间不让父控件（列表）拦截触摸，抬起或取消后放开；
 * 竖向滑动仍交给列表（滚动、下拉刷新）。
 */
public class PhotoViewPage extends ViewPager {
	/**
	 * Point of the last ACTION_DOWN, which later moves are measured against.
	 */
	private float downX, downY;

	public PhotoViewPage(Context context) {
		super(context);
	}

	public PhotoViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		holdParent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		holdParent(ev);
		return super.onTouchEvent(ev);
	}

	private void holdParent(MotionEvent ev) {
		ViewParent parent = getParent();
		if (parent == null)
			return;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A mostly horizontal move, such as dx 30 against dy 10, locks the parent out until
			// the gesture ends; a mostly vertical move leaves it free.
			if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY))
				parent.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing here lets the next gesture start with the parent free to intercept again.
			parent.requestDisallowInterceptTouchEvent(false);
			break;
		}
	}
}
