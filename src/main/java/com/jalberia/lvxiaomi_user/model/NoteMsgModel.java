/*
 * A notification message copied field by field between JSON and this object, with each field using
 * the same key in both directions. It embeds an ArticleEntity and a TargetEntity, both created
 * with the model and filled in place from nested JSON objects. The target's key names depend on
 * targetEntityType. That string is therefore read before the nested target is parsed, and it is
 * passed again when the target is serialised. Flat fields that are null are left out of the
 * output, and pushAt alone falls back to 0 when the parsed value is null.
 */
package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知小喵model
 */
public class NoteMsgModel {

	private Integer id;
	private Integer ruleType;
	private String notificationType;

	private String targetEntityType;
	private Integer targetEntityId;
	private String targetEntityName;

	private String notificationTitle;
	private String notificationDesc;
	private String notificationImage;
	private String notificationVoice;
	private Integer notificationVoiceLength;
	/**
	 * Created up front so that parsing can fill it in place and toJSONObject has an object to
	 * serialise even when the JSON carried no article.
	 */
	private ArticleEntity notificationArticleEntity = new ArticleEntity();
	/**
	 * Also created up front; its contents only match the key set named by targetEntityType.
	 */
	private TargetEntity targetEntity = new TargetEntity();

	private Double triggerLng;
	private Double triggerLat;
	private Integer triggerRadius;
	private Integer triggerDay;
	private Integer triggerTime;
	private Long activateTime;
	private Long pushAt; // 触发时间

	/**
	 * Prefixes the id with "m", so id 42 gives "m42".
	 */
	public String getUuid() {
		return "m" + id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getRuleType() {
		return ruleType;
	}

	public void setRuleType(Integer ruleType) {
		this.ruleType = ruleType;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getTargetEntityType() {
		return targetEntityType;
	}

	public void setTargetEntityType(String targetEntityType) {
		this.targetEntityType = targetEntityType;
	}

	public Integer getTargetEntityId() {
		return targetEntityId;
	}

	public void setTargetEntityId(Integer targetEntityId) {
		this.targetEntityId = targetEntityId;
	}

	public String getTargetEntityName() {
		return targetEntityName;
	}

	public void setTargetEntityName(String targetEntityName) {
		this.targetEntityName = targetEntityName;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public String getNotificationDesc() {
		return notificationDesc;
	}

	public void setNotificationDesc(String notificationDesc) {
		this.notificationDesc = notificationDesc;
	}

	public String getNotificationImage() {
		return notificationImage;
	}

	public void setNotificationImage(String notificationImage) {
		this.notificationImage = notificationImage;
	}

	public String getNotificationVoice() {
		return notificationVoice;
	}

	public void setNotificationVoice(String notificationVoice) {
		this.notificationVoice = notificationVoice;
	}

	public ArticleEntity getNotificationArticleEntity() {
		return notificationArticleEntity;
	}

	public void setNotificationArticleEntity(ArticleEntity notificationArticleEntity) {
		this.notificationArticleEntity = notificationArticleEntity;
	}

	public TargetEntity getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(TargetEntity targetEntity) {
		this.targetEntity = targetEntity;
	}

	public Double getTriggerLng() {
		return triggerLng;
	}

	public void setTriggerLng(Double triggerLng) {
		this.triggerLng = triggerLng;
	}

	public Double getTriggerLat() {
		return triggerLat;
	}

	public void setTriggerLat(Double triggerLat) {
		this.triggerLat = triggerLat;
	}

	public Integer getTriggerRadius() {
		return triggerRadius;
	}

	public void setTriggerRadius(Integer triggerRadius) {
		this.triggerRadius = triggerRadius;
	}

	public Integer getTriggerDay() {
		return triggerDay;
	}

	public void setTriggerDay(Integer triggerDay) {
		this.triggerDay = triggerDay;
	}

	public Integer getTriggerTime() {
		return triggerTime;
	}

	public void setTriggerTime(Integer triggerTime) {
		this.triggerTime = triggerTime;
	}

	public Long getActivateTime() {
		return activateTime;
	}

	public void setActivateTime(Long activateTime) {
		this.activateTime = activateTime;
	}

	public Long getPushAt() {
		return pushAt;
	}

	public void setPushAt(Long pushAt) {
		this.pushAt = pushAt;
	}

	public Integer getNotificationVoiceLength() {
		return notificationVoiceLength;
	}

	public void setNotificationVoiceLength(Integer notificationVoiceLength) {
		this.notificationVoiceLength = notificationVoiceLength;
	}

	/**
	 * 初始化model
	 * 
	 * @param jsonObject
	 */
	public void initWithJSONObject(JSONObject jsonObject) {

		// A null argument leaves every field as it was.
		if (null != jsonObject) {

			// Each key is copied into the field of the same name with the JSONUtil getter that
			// matches the field's type; what a missing key yields is up to JSONUtil.
			id = JSONUtil.getInt(jsonObject, "id");
			ruleType = JSONUtil.getInt(jsonObject, "ruleType");
			notificationType = JSONUtil.getString(jsonObject, "notificationType");

			targetEntityType = JSONUtil.getString(jsonObject, "targetEntityType");
			targetEntityId = JSONUtil.getInt(jsonObject, "targetEntityId");
			targetEntityName = JSONUtil.getString(jsonObject, "targetEntityName");

			notificationTitle = JSONUtil.getString(jsonObject, "notificationTitle");
			notificationDesc = JSONUtil.getString(jsonObject, "notificationDesc");
			notificationImage = JSONUtil.getString(jsonObject, "notificationImage");
			notificationVoice = JSONUtil.getString(jsonObject, "notificationVoice");
			notificationVoiceLength = JSONUtil.getInt(jsonObject, "notificationVoiceLength");
			
			// When the nested object is missing, the embedded entity keeps its previous contents
			// instead of being cleared.
			JSONObject articleObject = JSONUtil.getJSONObject(jsonObject, "notificationArticleEntity");
			if (null != articleObject) {
				
				notificationArticleEntity.initModelWithJSONObject(articleObject);
			}

			JSONObject targetObject = JSONUtil.getJSONObject(jsonObject, "targetEntity");
			if (null != targetObject) {

				// targetEntityType, read above, selects which key names the target reads. It must
				// be non-null here because TargetEntity calls equals on it.
				targetEntity.initWithJSONObject(targetObject, targetEntityType);
			}

			triggerLng = JSONUtil.getDouble(jsonObject, "triggerLng");
			triggerLat = JSONUtil.getDouble(jsonObject, "triggerLat");
			triggerRadius = JSONUtil.getInt(jsonObject, "triggerRadius");
			triggerDay = JSONUtil.getInt(jsonObject, "triggerDay");
			triggerTime = JSONUtil.getInt(jsonObject, "triggerTime");
			activateTime = JSONUtil.getLong(jsonObject, "activateTime");
			
			pushAt = JSONUtil.getLong(jsonObject, "pushAt");
			// pushAt is the only field given a fallback, so a null result becomes 0 and getPushAt
			// can be unboxed safely by callers.
			if (null == pushAt) {
				
				pushAt = 0l;
			}
		}
	}

	/**
	 * model转json
	 * 
	 * @return
	 */
	public JSONObject toJSONObject() {

		JSONObject jsonObject = new JSONObject();
		try {

			// Fields holding null are left out of the result, because org.json's put removes the
			// key when the value is null.
			jsonObject.put("id", id);
			jsonObject.put("ruleType", ruleType);
			jsonObject.put("notificationType", notificationType);

			jsonObject.put("targetEntityType", targetEntityType);
			jsonObject.put("targetEntityId", targetEntityId);
			jsonObject.put("targetEntityName", targetEntityName);
			
			jsonObject.put("notificationTitle", notificationTitle);
			jsonObject.put("notificationDesc", notificationDesc);
			jsonObject.put("notificationImage", notificationImage);
			jsonObject.put("notificationVoice", notificationVoice);
			jsonObject.put("notificationVoiceLength", notificationVoiceLength);
			
			// The article is built by its own toJSONObject method and nested under the same key
			// the parser reads.
			jsonObject.put("notificationArticleEntity", notificationArticleEntity.toJSONObject());
			
			// The target names its keys after targetEntityType, and a type string it does not
			// recognise yields an empty object here.
			jsonObject.put("targetEntity", targetEntity.toJSONObject(targetEntityType));

			jsonObject.put("triggerLng", triggerLng);
			jsonObject.put("triggerLat", triggerLat);
			jsonObject.put("triggerRadius", triggerRadius);
			jsonObject.put("triggerDay", triggerDay);
			jsonObject.put("triggerTime", triggerTime);
			jsonObject.put("activateTime", activateTime);
			jsonObject.put("pushAt", pushAt);
		} catch (JSONException e) {

			// Keys put before the exception remain in the returned object.
			e.printStackTrace();
		}
		return jsonObject;
	}
}
