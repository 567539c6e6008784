/*
 * Copies a notification's title, description, image, voice link, article address and push time
 * into a flat model for display.
 */
package com.jalberia.lvxiaomi_user.model;

/**
 * 文章提醒
 */
public class ArticleModel {

	private String title;
	private String intro;
	private String mainPicture;
	private String voiceUrl;
	private String webUrl;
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

	public long getPushAt() {
		return pushAt;
	}

	/**
	 * Requires the notification's article entity to be non-null, because its address is read
	 * without a check.
	 */
	public void initWithNoteMsgModel(NoteMsgModel noteMsgModel) {
		title = noteMsgModel.getNotificationTitle();
		intro = noteMsgModel.getNotificationDesc();
		mainPicture = noteMsgModel.getNotificationImage();
		voiceUrl = noteMsgModel.getNotificationVoice();
		String url = noteMsgModel.getNotificationArticleEntity().getArticleUrl();
		// A missing article address becomes an empty string, so getWebUrl never returns null from
		// this path.
		webUrl = url == null ? "" : url;
		pushAt = noteMsgModel.getPushAt();
	}
}
