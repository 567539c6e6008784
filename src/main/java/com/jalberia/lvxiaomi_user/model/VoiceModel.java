/*
 * Holds one voice notice (id, audio URL, push time, length and title), each set through a setter
 * or copied from a NoteMsgModel.
 */
package com.jalberia.lvxiaomi_user.model;

public class VoiceModel {

	private Integer id;
	private String voiceUrl;
	private long pushAt;
	private Integer voiceLength;
	private String title;
	public VoiceModel() {}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public long getPushAt() {
		return pushAt;
	}
	public void setPushAt(long pushAt) {
		this.pushAt = pushAt;
	}
	public Integer getVoiceLength() {
		return voiceLength;
	}
	public void setVoiceLength(Integer voiceLength) {
		this.voiceLength = voiceLength;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * The id comes from the note's target entity id, not from the note's own id. The other four
	 * fields map one to one. The Integer fields take whatever the note returns, while pushAt is a
	 * primitive and is always set.
	 */
	public void initWithNoteMsgModel(NoteMsgModel noteMsgModel) {
		id = noteMsgModel.getTargetEntityId();
		voiceUrl = noteMsgModel.getNotificationVoice();
		voiceLength = noteMsgModel.getNotificationVoiceLength();
        pushAt = noteMsgModel.getPushAt();
		title = noteMsgModel.getNotificationTitle();
	}


}
