package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 线路数据文件model（api/user/trip_routes/{id}/data），本地保存为 f<id>.json
 */
public class NoteFileModel {

	private int id;
	private JSONObject jsonData;

	/**
	 * 初始化model
	 * @param jsonObject
	 */
	public void initWithJSONObject(JSONObject jsonObject) {
		jsonData = jsonObject;
		id = JSONUtil.getInt(jsonObject, "id");
	}

	/**
	 * 将整个线路数据（含 id 与 version，TheRoutel_Detail 比较该 version）写入应用文件 f<id>.json
	 */
	public void save() {
		FileUtil.writeToRom("f" + id + ".json", jsonData.toString());
	}
}
