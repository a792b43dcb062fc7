/*
 * Bottom menu shown as a fragment. Builder collects the titles, the touch-outside flag and a
 * listener, puts the first three into the argument bundle, and adds the fragment over the
 * activity's content view. onCreateView reads those arguments and builds everything in code: a
 * full-size dimmed FrameLayout holding a bottom panel with one button per other title, then
 * cancel. Every way of closing goes through dismiss, which mDismissed lets run only once; it
 * removes the fragment and reports whether it was a cancel. The listener is kept in a field, not
 * in the bundle.
 */
package com.drasavia.huanhan.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 底部弹出的选择菜单：半透明背景上，底部一列按钮（其它按钮依次排列，最后是取消按钮）。
 * 参数放在 Bundle 里，界面重建后仍然可用。
 */
public class ActionSheet extends Fragment {
	private static final String ARG_CANCEL_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String FRAGMENT_TAG = "actionSheet";

	/**
	 * Set only by Builder.show. When it is null, clicks still dismiss the sheet but no callback is
	 * made.
	 */
	private ActionSheetListener mListener;
	/**
	 * Stops a second removal and a second callback, such as a second tap arriving before the
	 * removal has been committed.
	 */
	private boolean mDismissed = false;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle args = getArguments();
		// Missing arguments fall back to an empty bundle: no other buttons, a null cancel title,
		// and cancelling on outside touch enabled.
		if (args == null)
			args = new Bundle();
		String cancelTitle = args.getString(ARG_CANCEL_TITLE);
		String[] otherTitles = args.getStringArray(ARG_OTHER_TITLES);
		final boolean cancelableOnTouchOutside = args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, true);
		float density = context.getResources().getDisplayMetrics().density;
		// 10 dp in pixels, so density 2.0 gives 20 px; used for the panel padding and the cancel
		// button's top margin.
		int pad = (int) (10 * density);

		// 全屏半透明背景
		FrameLayout root = new FrameLayout(context);
		root.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		root.setBackgroundColor(0x88000000);
		// Clickable so taps on the dimmed area are consumed here instead of reaching views behind
		// it.
		root.setClickable(true);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelableOnTouchOutside)
					dismiss(true);
			}
		});

		// 底部按钮面板
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(pad, pad, pad, pad);
		panel.setBackgroundColor(0xFFEEEEEE);
		// Clickable with no listener, so taps in the panel's gaps do not fall through to the
		// background and dismiss it.
		panel.setClickable(true);
		root.addView(panel, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		if (otherTitles != null) {
			for (int i = 0; i < otherTitles.length; i++) {
				// Copied to a final local so each button's listener reports its own position.
				final int index = i;
				Button button = new Button(context);
				button.setText(otherTitles[i]);
				button.setTextColor(0xFF007AFF);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores taps after dismissal, so onOtherButtonClick fires at most once.
						if (mDismissed)
							return;
						if (mListener != null)
							mListener.onOtherButtonClick(ActionSheet.this, index);
						// Other buttons report their index first, then dismiss as not cancelled.
						dismiss(false);
					}
				});
				panel.addView(button, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		Button cancel = new Button(context);
		cancel.setText(cancelTitle);
		cancel.setTextColor(Color.RED);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel always closes, whatever the touch-outside flag, and reports isCancel as
				// true.
				dismiss(true);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Adds a gap between cancel and the other buttons.
		lp.topMargin = pad;
		panel.addView(cancel, lp);
		return root;
	}

	// 移除自己，只通知一次
	private void dismiss(boolean isCancel) {
		if (mDismissed)
			return;
		mDismissed = true;
		// The manager can be null once the fragment is detached; the listener is still told in
		// that case.
		FragmentManager fm = getFragmentManager();
		if (fm != null)
			fm.beginTransaction().remove(this).commit();
		if (mListener != null)
			mListener.onDismiss(this, isCancel);
	}

	public static class Builder {
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside = true;
		private ActionSheetListener mListener;

		private Builder(Context context, FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * Each call builds a new fragment. The commit is asynchronous, so onCreateView runs later,
		 * after the listener has been set on the instance.
		 */
		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.setArguments(args);
			actionSheet.mListener = mListener;
			mFragmentManager.beginTransaction()
					.add(android.R.id.content, actionSheet, FRAGMENT_TAG)
					.commit();
			return actionSheet;
		}
	}

	/**
	 * For other buttons, onOtherButtonClick comes before onDismiss. Cancel and background taps
	 * only send onDismiss.
	 */
	public static interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}
}
