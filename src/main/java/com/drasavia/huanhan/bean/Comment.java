/*
 * Holds a comment's nickname, photo and text, and parses a reply's data array into such objects.
 */
package com.drasavia.huanhan.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论：评论人的昵称、头像和内容。
 */
public class Comment {
	private String nickname;
	private String photo;
	private String disc;

	/** 把响应data中的评论追加到list，并返回同一个list */
	public static ArrayList<Comment> parse(String json, ArrayList<Comment> list) throws JSONException {
		// Throws JSONException when data is missing or not an array. Keys missing from an item
		// become empty strings through optString.
		JSONArray data = new JSONObject(json).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			Comment c = new Comment();
			c.nickname = o.optString("nickname");
			c.photo = o.optString("photo");
			c.disc = o.optString("disc");
			list.add(c);
		}
		return list;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}

	public String getDisc() {
		return disc;
	}
}
