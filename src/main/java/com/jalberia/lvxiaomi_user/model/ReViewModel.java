/*
 * Parses one route review from JSON into a phone number, a star count, a time and the review text.
 */
package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 线路评论model
 */
public class ReViewModel {

	private String phone;
	private int stars;
	private long time;
	private String content;

	public String getPhone() {
		return phone;
	}

	public int getStars() {
		return stars;
	}

	public long getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	/**
	 * 初始化model
	 * 
	 * @param jsonObject
	 */
	public void initModelWithJSONObject(JSONObject jsonObject) {
		// The phone number is read from the cellphone key, not a key named phone.
		phone = JSONUtil.getString(jsonObject, "cellphone");
		stars = JSONUtil.getInt(jsonObject, "stars");
		// 评论时间（毫秒），缺少时为0
		Long createdAt = JSONUtil.getLong(jsonObject, "created_at");
		time = createdAt == null ? 0 : createdAt;
		content = JSONUtil.getString(jsonObject, "content");
	}
}
