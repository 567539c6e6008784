/*
 * Holds a text reminder's title, intro and push time, which initWithNoteMsgModel copies from a
 * NoteMsgModel's notification title, description and push time.
 */
package com.jalberia.lvxiaomi_user.model;

/**
 * 文字提醒
 */
public class TextModel {

	private String title;
	private String intro;
	private long pushAt;

	public String getTitle() {
		return title;
	}

	public String getIntro() {
		return intro;
	}

	public long getPushAt() {
		return pushAt;
	}

	public void initWithNoteMsgModel(NoteMsgModel noteMsgModel) {
		title = noteMsgModel.getNotificationTitle();
		intro = noteMsgModel.getNotificationDesc();
		pushAt = noteMsgModel.getPushAt();
	}
}
