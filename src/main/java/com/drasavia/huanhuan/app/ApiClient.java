/*
 * Sends the app's server requests through one fetch method: a null body means GET, otherwise a
 * POST with the given content type. Any status other than 200 fails, and the whole response is
 * read into memory. The name=value part of a Set-Cookie header is kept in a static field shared by
 * all calls and sent with every later one. Text results are decoded as UTF-8 and images are
 * decoded from the raw bytes.
 */
package com.drasavia.huanhuan.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 访问服务器的接口：GET、表单和多部分POST、图片下载。
 * 登录时服务器开启的会话（Cookie）随之后的每个请求发送，不论URL的主机名。
 */
public class ApiClient {
	/**
	 * Each action name goes after the trailing a=, as in URL_API + "login".
	 */
	private final static String URL_API = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=";
	private final static String BOUNDARY = "----huanhuanFormBoundary";
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private final static int TIMEOUT = 20000;

	private static String cookie = "";

	public static String login(String phone, String password) throws AppException {
		String body = "phone=" + encode(phone) + "&password=" + encode(password);
		return http(URL_API + "login", "application/x-www-form-urlencoded", body.getBytes());
	}

	public static String getproduct(String url) throws AppException {
		return http(url, null, null);
	}

	/**
	 * Neither map may be null, since multipart iterates both; params become text parts and files
	 * become JPEG parts.
	 */
	public static String publish(Map<String, Object> params, Map<String, File> files) throws AppException {
		return multipart(URL_API + "publish", params, files);
	}

	public static String editpublish(Map<String, Object> params, Map<String, File> files) throws AppException {
		return multipart(URL_API + "editpublish", params, files);
	}

	public static Bitmap getNetBitmap(String url) throws AppException {
		byte[] data = fetch(url, null, null);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// decodeByteArray returns null for bytes that are not an image, such as a text page served
		// with status 200.
		if (bitmap == null)
			throw AppException.io(new IOException("not a picture: " + url));
		return bitmap;
	}

	private static String multipart(String url, Map<String, Object> params, Map<String, File> files) throws AppException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Values are written in their toString form, so a price of 10 becomes the text 10.
			for (Map.Entry<String, Object> e : params.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : files.entrySet()) {
				File file = e.getValue();
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				copy(in, out);
				in.close();
				// A part's data must end with CRLF before the next boundary line; the final
				// boundary adds a trailing --.
				out.write("\r\n".getBytes());
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes());
			return http(url, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
		} catch (IOException e) {
			throw AppException.io(e);
		}
	}

	private static String http(String url, String contentType, byte[] body) throws AppException {
		try {
			return new String(fetch(url, contentType, body), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw AppException.io(e);
		}
	}

	/** 发送请求并返回响应的字节；body为null时为GET。 */
	private static byte[] fetch(String url, String contentType, byte[] body) throws AppException {
		HttpURLConnection conn = null;
		try {
			// HttpURLConnection honours the http.proxyHost and http.proxyPort system properties,
			// which the tests use to send these requests to a local server.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (cookie.length() > 0)
				conn.setRequestProperty("Cookie", cookie);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Other 2xx codes fail too, and the status is kept in the exception.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw AppException.http(code);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(in, buf);
			in.close();
			// Only the part before the first ; is kept, so "sid=abc; path=/" becomes "sid=abc"; it
			// is updated only after a 200 response has been read in full.
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			return buf.toByteArray();
		} catch (IOException e) {
			// Timeouts and malformed URLs are IOExceptions too, so they surface as network errors.
			throw AppException.network(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
