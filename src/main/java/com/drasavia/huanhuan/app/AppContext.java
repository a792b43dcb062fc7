/*
 * Initializes the image loader and the map SDK once per process and keeps the logged-in user. The
 * six user fields sit in the "login" shared preferences file and survive a restart. The login flag
 * lives only in memory and starts false in each new process until saveLoginInfo runs.
 */
package com.drasavia.huanhuan.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.mapapi.SDKInitializer;
import com.drasavia.huanhan.bean.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局应用程序：保存登录信息（重启后仍在），初始化图片加载和地图SDK。
 */
public class AppContext extends Application {
	private final static String PREFS = "login";
	/**
	 * The order must match the values array in saveLoginInfo, which pairs the two by index.
	 */
	private final static String[] KEYS = { "id", "username", "phone", "nickname", "photo", "password" };

	/** 本次运行中是否已登录（服务器会话已开启） */
	private boolean login = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		SDKInitializer.initialize(this);
	}

	public boolean isLogin() {
		return login;
	}

	public String getProperty(String key) {
		// A missing key reads as an empty string, never null.
		return getSharedPreferences(PREFS, MODE_PRIVATE).getString(key, "");
	}

	public User getLoginInfo() {
		User user = new User();
		user.setId(getProperty("id"));
		user.setUsername(getProperty("username"));
		user.setPhone(getProperty("phone"));
		user.setNickname(getProperty("nickname"));
		user.setPhoto(getProperty("photo"));
		user.setPassword(getProperty("password"));
		return user;
	}

	public void saveLoginInfo(User user) {
		String[] values = { user.getId(), user.getUsername(), user.getPhone(), user.getNickname(),
				user.getPhoto(), user.getPassword() };
		SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
		for (int i = 0; i < KEYS.length; i++)
			editor.putString(KEYS[i], values[i]);
		editor.commit();
		login = true;
	}

	/** 退出登录：清除保存的登录信息 */
	public void cleanLoginInfo() {
		// clear drops every key in the file, not only the ones in KEYS.
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit();
		login = false;
	}
}
