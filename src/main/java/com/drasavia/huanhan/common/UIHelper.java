/*
 * Static helpers that start the app's screens and show tips. showPublish starts for a result with
 * request code 100, and showProductDetail passes the product as a serializable extra with a type
 * flag. TipMessage swaps the toast's view for a text view with an icon on its left.
 */
package com.drasavia.huanhan.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.huanhan.LoginActivity;
import com.drasavia.huanhan.MainActivity;
import com.drasavia.huanhan.ProductsDetailActivity;
import com.drasavia.huanhan.PublishActivity;
import com.drasavia.huanhan.bean.Product;

/**
 * 界面跳转和提示
 */
public class UIHelper {

	public static void showMain(Context context) {
		context.startActivity(new Intent(context, MainActivity.class));
	}

	public static void showLogin(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	/** 发布物品；MainActivity在请求码100下收到结果110 */
	public static void showPublish(Activity activity) {
		activity.startActivityForResult(new Intent(activity, PublishActivity.class), 100);
	}

	/** type：0 显示交换列表，1 显示评论 */
	public static void showProductDetail(Context context, Product product, int type) {
		Intent intent = new Intent(context, ProductsDetailActivity.class);
		intent.putExtra("product", product);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	/** 带图标的提示 */
	public static void TipMessage(Context context, int icon, String msg) {
		// The toast is made with its text only to get a toast object; its default view is replaced
		// below.
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		TextView view = new TextView(context);
		view.setText(msg);
		view.setGravity(Gravity.CENTER_VERTICAL);
		// The icon goes on the left, and 0 for the other sides means no drawable there.
		view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		toast.setView(view);
		toast.show();
	}

	public static void ToastMessage(Context context, String msg) {
		// Uses the short duration.
		ToastMessage(context, msg, Toast.LENGTH_SHORT);
	}

	public static void ToastMessage(Context context, String msg, int time) {
		Toast.makeText(context, msg, time).show();
	}
}
