/*
 * Holds a login access token with its expires_in value and the moment it was created, and moves
 * these three values between a server JSON object, the app's private SharedPreferences file
 * "lvxiaomi_user_accesstoken" and a JSON string. An empty token means there is no token: the
 * no-argument constructor and clear() set it together with expires_in -1 and createdAt 0.
 * loadInfoFromLocal reads the other two values only when the stored token is non-empty. clear()
 * also writes the reset values to storage, so a later load finds no token.
 */
package com.jalberia.lvxiaomi_user.model;

import android.content.Context;
import android.content.SharedPreferences;

import me.dawson.kisstools.utils.DateTimeUtil;
import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录access_token类
 */
public class AccessTokenModel {


    private String access_token;//token在客户端保存的标识
    private long expires_in;//过期时间
    private long createdAt;//创建时间

    public String getToken() {
        return access_token;
    }

    public void setToken(String token) {
        this.access_token = token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createAt) {
        this.createdAt = createAt;
    }

    public AccessTokenModel(String access_token, long expires_in, long createdAt) {
        super();
        this.access_token = access_token;
        this.expires_in = expires_in;
        this.createdAt = createdAt;
    }

    public AccessTokenModel() {
        access_token = "";
        expires_in = -1l;
        createdAt = 0;
    }

    /**
     * 初始化model
     *
     * @param jsonObject
     */
    public void initModelWithJSONObject(JSONObject jsonObject) {

        access_token = JSONUtil.getString(jsonObject, "access_token");
        expires_in = JSONUtil.getInt(jsonObject, "expires_in");
        // createdAt is not read from the JSON; it is the device's current time in milliseconds
        // when this call runs.
        createdAt = DateTimeUtil.getMillis(DateTimeUtil.getNowDateTime());
    }

    /**
     * 清空access_token
     */
    public void clear(Context context) {
        access_token = "";
        expires_in = -1l;
        createdAt = 0;
        // Writing right away makes the stored copy empty as well, not just this instance.
        writeInfoIntoLocal(context);
    }

    /**
     * 从本地读取信息
     */
    public void loadInfoFromLocal(Context context) {

        SharedPreferences mShared = context
                .getSharedPreferences("lvxiaomi_user_accesstoken",
                        Context.MODE_PRIVATE);
        access_token = mShared.getString("access_token", "");
        // With an empty stored token, expires_in and createdAt keep whatever this instance already
        // held; they are not reset.
        if (!access_token.equals("")) {

            expires_in = mShared.getLong("expires_in", -1l);
            // The fallback here is -1, unlike the 0 that the constructor and clear() use for
            // createdAt.
            createdAt = mShared.getLong("createdAt", -1l);
        }
    }

    /**
     * 将access_token相关信息存入本地
     */
    public void writeInfoIntoLocal(Context context) {

        SharedPreferences mShared = context
                .getSharedPreferences("lvxiaomi_user_accesstoken",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mShared.edit();
        editor.putString("access_token", access_token);
        editor.putLong("expires_in", expires_in);
        editor.putLong("createdAt", createdAt);
        // commit() writes synchronously before returning, and its success flag is ignored.
        editor.commit();
    }

    /**
     * model转json
     *
     * @return
     */
    public String parseString() {

        JSONObject jsonData = new JSONObject();
        try {

            jsonData.put("access_token", access_token);
            jsonData.put("expires_in", expires_in);
            jsonData.put("createdAt", createdAt);
        } catch (JSONException e) {

            // On failure the returned string still holds the keys that were put before the
            // exception.
            e.printStackTrace();
        }
        return jsonData.toString();
    }
}
