// Stand-in for ShareSDK's one-key share: hands on to Android's share chooser (ACTION_SEND, text/plain).
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike ShareSDK's own share panel, show() only hands the title and the joined text lines to
 * Android's chooser, so the image URL arrives as plain text.
 */
public class OnekeyShare {

	private String title;
	private String text;
	private String imageUrl;
	private String url;

	// SSO不存在，这里什么都不做
	public void disableSSOWhenAuthorize() {
	}

	// 选择器不发通知，忽略
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// 分享文本里已有url，忽略
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// 以下几项Android的分享没有对应，忽略
	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		StringBuilder body = new StringBuilder();
		append(body, text);
		append(body, url);
		append(body, imageUrl);

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body.toString());

		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	// 每项一行，空的跳过
	private static void append(StringBuilder body, String line) {
		if (line == null || line.length() == 0)
			return;
		if (body.length() > 0)
			body.append('\n');
		body.append(line);
	}
}
