/*
 * Parses one route-detail section from JSON: its name, its order among the sections and its
 * content.
 */
package com.jalberia.lvxiaomi_user.model;

import android.content.Context;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 线路详情条目model（条目名称、顺序、HTML内容）
 */
public class RouteDetalItemModel {

	private String itemName;
	private int itemOrder;
	private String itemContent;

	public String getItemName() {
		return itemName;
	}

	public int getItemOrder() {
		return itemOrder;
	}

	public String getItemContent() {
		return itemContent;
	}

	/**
	 * 初始化model
	 * @param jsonObject
	 */
	public void initModelWithJSONObject(Context context, JSONObject jsonObject) {
		// Each field is read from the JSON key that has the same name as the field.
		itemName = JSONUtil.getString(jsonObject, "itemName");
		itemOrder = JSONUtil.getInt(jsonObject, "itemOrder");
		itemContent = JSONUtil.getString(jsonObject, "itemContent");
	}
}
