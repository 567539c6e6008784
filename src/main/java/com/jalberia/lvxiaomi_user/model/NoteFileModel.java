package com.jalberia.lvxiaomi_user.model;

import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 线路数据文件model（api/user/trip_routes/{id}/data），本地保存为 f<id>.json
 */
public class NoteFileModel {

	private int id;
	private Long version;
	private JSONObject jsonData;

	/**
	 * 初始化model
	 * @param jsonObject
	 */
	public void initWithJSONObject(JSONObject jsonObject) {
		jsonData = jsonObject;
		id = JSONUtil.getInt(jsonObject, "id");
		version = JSONUtil.getLong(jsonObject, "version");
	}

	/**
	 * 将整个线路数据（含 id 与 version，TheRoutel_Detail 比较该 version）写入应用文件 f<id>.json
	 */
	public void save() {
		try {
			File file = new File(MyApplication.getInstance().getFilesDir(), "f" + id + ".json");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(jsonData.toString().getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
