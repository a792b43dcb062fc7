/*
 * Holds the profile returned by login plus the password typed at login. parse reads the reply's
 * data object and attaches the given password. Every field starts as an empty string, so a freshly
 * created user returns "" rather than null.
 */
package com.drasavia.huanhan.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户：登录接口返回的资料，加上登录时输入的密码。
 */
public class User {
	private String id = "";
	private String username = "";
	private String phone = "";
	private String nickname = "";
	private String photo = "";
	private String password = "";

	/** 解析登录响应的data */
	public static User parse(String loginResponse, String password) throws JSONException {
		// Throws JSONException when data is absent or not an object. Absent keys become empty
		// strings through optString.
		JSONObject data = new JSONObject(loginResponse).getJSONObject("data");
		User user = new User();
		user.id = data.optString("id");
		user.username = data.optString("username");
		user.phone = data.optString("phone");
		user.nickname = data.optString("nickname");
		user.photo = data.optString("photo");
		// Not part of the reply; this is the caller's value.
		user.password = password;
		return user;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
