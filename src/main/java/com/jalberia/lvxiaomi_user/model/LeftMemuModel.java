/*
 * A menu entry pairing a title, an icon drawable and an order index. It is either built directly
 * from a title and drawable, with index 0, or filled from a JSON item whose order number also
 * selects the icon resource.
 */
package com.jalberia.lvxiaomi_user.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

public class LeftMemuModel {
	
	private String title;
    private Drawable imgDrawable;
    private int index;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getImgDrawable() {
        return imgDrawable;
    }

    public void setImgDrawable(Drawable imgDrawable) {
        this.imgDrawable = imgDrawable;
    }
    
    public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

    /**
     * 初始化model
     * @param title
     * @param imgDrawable
     */
    public LeftMemuModel(String title, Drawable imgDrawable) {
        super();
        this.title = title;
        this.imgDrawable = imgDrawable;
        this.index = 0;
    }

    /**
     * 初始化model
     */
    public LeftMemuModel() {
        // Leaves title and imgDrawable null and index 0 until initModelWithJSONObject is called.
        super();
    }

    /**
     * 初始化model
     * @param jsonObject
     */
    public void initModelWithJSONObject(Context context, JSONObject jsonObject) {

    	title = JSONUtil.getString(jsonObject, "itemName");
    	index = JSONUtil.getInt(jsonObject, "itemOrder");
        // The index has to be read first because it forms the resource name: itemOrder 3 looks up
        // the drawable named "icon_detail_3".
        int resid = FileUtil.getResId("icon_detail_" + index, "drawable");
    	imgDrawable = context.getResources().getDrawable(resid);
    }
}
