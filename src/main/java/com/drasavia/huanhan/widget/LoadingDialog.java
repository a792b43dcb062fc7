/*
 * Dialog with no title whose content is built in code: a horizontal panel with rounded corners
 * holding a spinner and a message, on a transparent window so only the panel shows. Sizes are in
 * dp, converted with the screen density, and touches outside the panel do not close it.
 */
package com.drasavia.huanhan.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：一个小面板，转圈加提示文字；点外面不会关闭。
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		// Default text when no message is given.
		this(context, "加载中...");
	}

	public LoadingDialog(Context context, String message) {
		super(context);
		// Must come before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		// 16 dp in pixels, so density 1.5 gives 24 px of padding on every side.
		int pad = (int) (16 * density);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		panel.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * density);
		panel.setBackgroundDrawable(bg);

		ProgressBar progress = new ProgressBar(context);
		int size = (int) (32 * density);
		panel.addView(progress, new LinearLayout.LayoutParams(size, size));

		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setTextSize(16);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) (12 * density);
		panel.addView(text, lp);

		setContentView(panel);
		if (getWindow() != null)
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Only outside touches are blocked; the dialog stays cancelable, so the back key still
		// closes it.
		setCanceledOnTouchOutside(false);
	}
}
