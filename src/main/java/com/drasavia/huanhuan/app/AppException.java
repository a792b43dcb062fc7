/*
 * Carries a failure kind and, for HTTP errors, the status code; instances come only from the four
 * static factories, and makeToast maps the kind to a short message.
 */
package com.drasavia.huanhuan.app;

import android.content.Context;
import android.widget.Toast;

/**
 * 应用的异常：网络、HTTP状态、IO和JSON解析错误，由界面以Toast提示。
 */
public class AppException extends Exception {
	public final static byte TYPE_NETWORK = 0x01;
	public final static byte TYPE_HTTP_CODE = 0x02;
	public final static byte TYPE_IO = 0x03;
	public final static byte TYPE_JSON = 0x04;

	private byte type;
	/**
	 * Holds the HTTP status for TYPE_HTTP_CODE and 0 for every other kind.
	 */
	private int code;

	private AppException(byte type, int code, Exception excp) {
		// The cause is null for HTTP-status errors.
		super(excp);
		this.type = type;
		this.code = code;
	}

	public void makeToast(Context ctx) {
		String msg;
		switch (type) {
		case TYPE_HTTP_CODE:
			msg = "网络异常，错误码：" + code;
			break;
		case TYPE_NETWORK:
			msg = "网络连接失败，请检查网络设置";
			break;
		case TYPE_JSON:
			msg = "数据解析异常";
			break;
		// TYPE_IO and any unknown kind show the stream message.
		default:
			msg = "文件流异常";
			break;
		}
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}

	public static AppException io(Exception e) {
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException json(Exception e) {
		return new AppException(TYPE_JSON, 0, e);
	}
}
