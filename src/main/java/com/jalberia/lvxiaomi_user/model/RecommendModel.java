/*
 * Holds a user's phone number, picture and creation time, filled from JSON whose keys differ from
 * the field names: "cellphone" feeds phone and "created_at" feeds createdat.
 */
package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 用户model
 */
public class RecommendModel {

	private String phone;
	private long createdat;
	private String userPicture;


	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public long getCreatedat() {
		return createdat;
	}

	public void setCreatedat(long createdat) {
		this.createdat = createdat;
	}

	public String getUserPicture() {
		return userPicture;
	}

	public void setUserPicture(String userPicture) {
		this.userPicture = userPicture;
	}

	/**
	 * 初始化model
	 * 
	 * @param jsonObject
	 */
	public void initWithJSONObject(JSONObject jsonObject) {

		// A null argument leaves all three fields unchanged.
		if (null != jsonObject) {
			userPicture = JSONUtil.getString(jsonObject, "userPicture");
			phone = JSONUtil.getString(jsonObject, "cellphone");
			createdat = JSONUtil.getLong(jsonObject, "created_at");

		}
	}

}
