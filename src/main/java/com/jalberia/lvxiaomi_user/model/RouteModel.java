/*
 * A route summary with three JSON readers for three response shapes. All three read commentNumber,
 * routeName, numberDays and mainPicture under the same keys. They differ only in which keys supply
 * the route id and the purchase id, so picking the wrong reader swaps or loses those two values.
 */
package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 路线model
 */
public class RouteModel {

    private int id;//路线id
    /**
     * Purchase id; each reader takes it from its own key.
     */
    private int buyId;//购买id
    private int commentNumber;//评论数量
    private String routeName;//路线名称
    private Integer numberDays;//路线天数
    private String mainPicture;//路线顶部大图

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public Integer getNumberDays() {
        return numberDays;
    }

    public void setNumberDays(Integer numberDays) {
        this.numberDays = numberDays;
    }

    public String getMainPicture() {
        return mainPicture;
    }

    public void setMainPicture(String mainPicture) {
        this.mainPicture = mainPicture;
    }

    public int getBuyId() {
        return buyId;
    }

    public void setBuyId(int buyId) {
        this.buyId = buyId;
    }

    public int getCommentNumber() {
        return commentNumber;
    }

    public void setCommentNumber(int commentNumber) {
        this.commentNumber = commentNumber;
    }

    /**
     * 初始化model
     *
     * @param jsonObject
     */
    public void initModelWithJSONObject(JSONObject jsonObject) {

        // Default shape: "id" is the route and "routeBuyId" is the purchase.
        id = JSONUtil.getInt(jsonObject, "id");
        buyId = JSONUtil.getInt(jsonObject,"routeBuyId");
        commentNumber = JSONUtil.getInt(jsonObject,"commentNumber");
        routeName = JSONUtil.getString(jsonObject, "routeName");
        numberDays = JSONUtil.getInt(jsonObject, "numberDays");
        mainPicture = JSONUtil.getString(jsonObject, "mainPicture");
    }

    public void initModelWithJSONObject_Mine(JSONObject jsonObject) {

        // Here "id" is the purchase and "routeId" is the route, so {"id": 7, "routeId": 3} gives
        // id 3 and buyId 7.
        id = JSONUtil.getInt(jsonObject, "routeId");
        buyId = JSONUtil.getInt(jsonObject,"id");
        commentNumber = JSONUtil.getInt(jsonObject,"commentNumber");
        routeName = JSONUtil.getString(jsonObject, "routeName");
        numberDays = JSONUtil.getInt(jsonObject, "numberDays");
        mainPicture = JSONUtil.getString(jsonObject, "mainPicture");
    }

    public void initModelWithJSONObject_Favorite(JSONObject jsonObject) {

        // The route comes from "routeId", as in the _Mine reader, and the purchase from
        // "routeBuyId", as in the default reader.
        id = JSONUtil.getInt(jsonObject, "routeId");
        buyId = JSONUtil.getInt(jsonObject,"routeBuyId");
        commentNumber = JSONUtil.getInt(jsonObject,"commentNumber");
        routeName = JSONUtil.getString(jsonObject, "routeName");
        numberDays = JSONUtil.getInt(jsonObject, "numberDays");
        mainPicture = JSONUtil.getString(jsonObject, "mainPicture");
    }
}
