/*
 * Product record parsed from server JSON, Serializable so it can be passed in intents. parseSquare
 * reads a reply's data array and hands each item to parse. parse copies the scalar fields with
 * optString, the pic array as strings, and the from array by calling itself, so a product can
 * carry nested products. status, praised and praised_nm default to "0" and have setters, while the
 * other private fields only have getters.
 */
package com.drasavia.huanhan.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物品：服务器返回的物品信息，from为愿意用来交换它的物品。
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String user_id;
	private String username;
	private String nickname;
	private String photo;
	private String title;
	private String disc;
	private String city;
	private String cellname;
	/**
	 * Starts empty, so a product without a pic array still gives an empty list.
	 */
	private ArrayList<String> pic = new ArrayList<String>();
	private String create_time;
	private String status;
	private String praised;
	private String praised_nm;
	/**
	 * Starts empty, so a product without a from array gives an empty list.
	 */
	private ArrayList<Product> from = new ArrayList<Product>();
	public String price;
	public String category;

	/** 把响应data中的物品追加到list，并返回同一个list */
	public static ArrayList<Product> parseSquare(ArrayList<Product> list, String json) throws JSONException {
		// Throws JSONException when data is missing or not an array; the list passed in is
		// appended to as is.
		JSONArray data = new JSONObject(json).getJSONArray("data");
		for (int i = 0; i < data.length(); i++)
			list.add(parse(data.getJSONObject(i)));
		return list;
	}

	private static Product parse(JSONObject o) throws JSONException {
		Product p = new Product();
		p.id = o.optString("id");
		p.user_id = o.optString("user_id");
		p.username = o.optString("username");
		p.nickname = o.optString("nickname");
		p.photo = o.optString("photo");
		p.title = o.optString("title");
		p.disc = o.optString("disc");
		p.city = o.optString("city");
		p.cellname = o.optString("cellname");
		p.create_time = o.optString("create_time");
		// These three fall back to "0" when absent; the other strings fall back to empty.
		p.status = o.optString("status", "0");
		p.praised = o.optString("praised", "0");
		p.praised_nm = o.optString("praised_nm", "0");
		p.price = o.optString("price");
		// The JSON key is "class", stored as category.
		p.category = o.optString("class");
		JSONArray pics = o.optJSONArray("pic");
		// The null check sits in the loop condition, so a missing or non-array pic simply adds
		// nothing.
		for (int i = 0; pics != null && i < pics.length(); i++)
			p.pic.add(pics.getString(i));
		JSONArray froms = o.optJSONArray("from");
		for (int i = 0; froms != null && i < froms.length(); i++)
			p.from.add(parse(froms.getJSONObject(i)));
		return p;
	}

	public String getId() {
		return id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}

	public String getTitle() {
		return title;
	}

	public String getDisc() {
		return disc;
	}

	public String getCity() {
		return city;
	}

	public String getCellname() {
		return cellname;
	}

	public ArrayList<String> getPic() {
		return pic;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPraised() {
		return praised;
	}

	public void setPraised(String praised) {
		this.praised = praised;
	}

	public String getPraised_nm() {
		return praised_nm;
	}

	public void setPraised_nm(String praised_nm) {
		this.praised_nm = praised_nm;
	}

	public ArrayList<Product> getFrom() {
		return from;
	}
}
