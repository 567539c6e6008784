/*
 * Holds an article's id and address parsed from JSON, and can write them back into a new JSON
 * object.
 */
package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒所附的文章（网页）
 */
public class ArticleEntity {

	private Integer id;
	private String articleUrl;

	public String getArticleUrl() {
		return articleUrl;
	}

	/**
	 * 初始化model
	 * 
	 * @param jsonObject
	 */
	public void initModelWithJSONObject(JSONObject jsonObject) {
		id = JSONUtil.getInt(jsonObject, "id");
		articleUrl = JSONUtil.getString(jsonObject, "articleUrl");
	}

	/**
	 * model转json
	 * 
	 * @return
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null id or address is left
			// out of the output.
			jsonObject.put("id", id);
			jsonObject.put("articleUrl", articleUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
