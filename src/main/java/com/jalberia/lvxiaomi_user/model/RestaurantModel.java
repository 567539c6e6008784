/*
 * Turns a notification and its target into display fields for a restaurant reminder. A missing
 * coordinate becomes 0, and a missing address or phone becomes an empty string.
 */
package com.jalberia.lvxiaomi_user.model;

/**
 * 餐厅提醒
 */
public class RestaurantModel {

	private String title;
	private String intro;
	private String mainPicture;
	private String voiceUrl;
	private String webUrl;
	private double latitude;
	private double longitude;
	private String address;
	private String tel;
	private long pushAt;

	public String getTitle() {
		return title;
	}

	public String getIntro() {
		return intro;
	}

	public String getMainPicture() {
		return mainPicture;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public String getTel() {
		return tel;
	}

	public long getPushAt() {
		return pushAt;
	}

	public void initWithNoteMsgModel(NoteMsgModel noteMsgModel) {
		title = noteMsgModel.getNotificationTitle();
		intro = noteMsgModel.getNotificationDesc();
		mainPicture = noteMsgModel.getNotificationImage();
		voiceUrl = noteMsgModel.getNotificationVoice();
		// The target entity must be non-null, because its fields are read directly.
		TargetEntity target = noteMsgModel.getTargetEntity();
		// 无坐标时为0，列表据此隐藏导航按钮
		latitude = target.getLat() == null ? 0.0 : target.getLat();
		longitude = target.getLng() == null ? 0.0 : target.getLng();
		// A missing address or phone becomes an empty string instead of null.
		address = target.getAddress() == null ? "" : target.getAddress();
		tel = target.getTelphone() == null ? "" : target.getTelphone();
		// 目标的介绍页，与线路特色页同一站点；无目标时为空，列表隐藏该按钮
		Integer targetId = noteMsgModel.getTargetEntityId();
		// A null, zero or negative target id gives an empty address. Id 12 gives the site path
		// followed by the notification type, a slash and 12.
		webUrl = (targetId == null || targetId <= 0) ? ""
				: "http://mp.travelguide.example/view/" + noteMsgModel.getNotificationType() + "/" + targetId;
		pushAt = noteMsgModel.getPushAt();
	}
}
