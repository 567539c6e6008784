/*
 * Holds the signed-in user's profile as strings, and each starts out empty rather than null.
 * Profile fields arrive from a server JSON object. They are saved to and restored from the
 * "lvxiaomi_user" shared store, one key per field, and they leave again as a JSON object or as a
 * UTF-8 string entity for an HTTP body. The password lives only in memory: it is never stored
 * locally and goes out only through toJSONObject. Setters change only the in-memory value, so
 * nothing is saved until writeInfoIntoLocal runs.
 */
package com.jalberia.lvxiaomi_user.model;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import me.dawson.kisstools.utils.CommonUtil;
import me.dawson.kisstools.utils.FileUtil;
import me.dawson.kisstools.utils.JSONUtil;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserModel {

  private String login;
  private String realName;
  private String nickName;
  private String email;
  private String userPicture;
  private String deviceUuid;
  private String registrationId;
  private String password;

  public UserModel() {
    login = "";
    realName = "";
    nickName = "";
    email = "";
    userPicture = "";
    deviceUuid = "";
    registrationId = "";
    password = "";
  }

  public String getLogin() {
    return login;
  }

  public String getHidePhone() {
    return CommonUtil.HidePhone(login);
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getRealName() {
    return realName;
  }

  public void setRealName(String realName) {
    this.realName = realName;
  }

  public String getNickName() {
    return nickName;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getUserPicture() {
    return userPicture;
  }

  public void setUserPicture(String userPicture) {
    this.userPicture = userPicture;
  }

  public String getDeviceUuid() {
    return deviceUuid;
  }

  public void setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
  }


  public String getRegistrationId() {
    return registrationId;
  }

  public void setRegistrationId(String registrationId) {
    this.registrationId = registrationId;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Overwrites only the five profile fields, so device id, registration id and password keep their
   * values. The picture is read from the "appUserPicture" key, while toJSONObject writes it back
   * under "userPicture".
   */
  public void initModelWithJSONObject(JSONObject jsonObject) {
    login = JSONUtil.getString(jsonObject, "login");
    realName = JSONUtil.getString(jsonObject, "realName");
    nickName = JSONUtil.getString(jsonObject, "nickName");
    email = JSONUtil.getString(jsonObject, "email");
    userPicture = JSONUtil.getString(jsonObject,"appUserPicture");

  }

  /**
   * Empties every stored field but leaves the password unchanged. It then saves, so the empty
   * values replace what loadInfoFromLocal would read later.
   */
  public void clear(Context context) {
    login = "";
    realName = "";
    nickName = "";
    email = "";
    userPicture = "";
    deviceUuid = "";
    registrationId = "";
    writeInfoIntoLocal(context);
  }

  /**
   * An empty saved login means no stored user. In that case the other six keys are not read, and
   * those fields keep whatever they held before. The context argument is not used.
   */
  public void loadInfoFromLocal(Context context) {
    login = FileUtil.readSharedString("lvxiaomi_user", "login");
    if (!login.equals("")) {
      realName = FileUtil.readSharedString("lvxiaomi_user", "realName");
      nickName = FileUtil.readSharedString("lvxiaomi_user", "nickName");
      email = FileUtil.readSharedString("lvxiaomi_user", "email");
      userPicture = FileUtil.readSharedString("lvxiaomi_user",
          "userPicture");
      deviceUuid = FileUtil.readSharedString("lvxiaomi_user",
          "deviceUuid");
      registrationId = FileUtil.readSharedString("lvxiaomi_user",
          "registrationId");
    }
  }

  /**
   * Writes all seven stored fields on each call, including empty ones, so a cleared model
   * overwrites older values. The password is not among them.
   */
  public void writeInfoIntoLocal(Context context) {
    FileUtil.writeShared("lvxiaomi_user", login, "login");
    FileUtil.writeShared("lvxiaomi_user", realName,
        "realName");
    FileUtil.writeShared("lvxiaomi_user", nickName,
        "nickName");
    FileUtil.writeShared("lvxiaomi_user", email, "email");
    FileUtil.writeShared("lvxiaomi_user", userPicture,
        "userPicture");
    FileUtil.writeShared("lvxiaomi_user", deviceUuid,
        "deviceUuid");
    FileUtil.writeShared("lvxiaomi_user", registrationId,
        "registrationId");

  }

  public JSONObject toJSONObject() {
    JSONObject userModel = new JSONObject();

    try {
      userModel.put("email", email);
      userModel.put("userPicture", userPicture);
      userModel.put("login", login);
      userModel.put("nickName", nickName);
      userModel.put("realName", realName);
      // 先打印再放入密码：密码不写进日志
      System.out.println("userModel="+userModel.toString());
      userModel.put("password", password);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return userModel;
  }

  /**
   * Wraps the JSON text, password included, as a UTF-8 body. The result stays null only if the
   * encoding is rejected, and in that case the error is printed.
   */
  public StringEntity toEntity() {
    StringEntity stringEntity = null;
    try {
      stringEntity = new StringEntity(toJSONObject().toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return stringEntity;
  }

}
