// 极光推送 SDK (JPush) 的替身：一条本地通知
package cn.jpush.android.data;

public class JPushLocalNotification {
	private int builderId;
	private String content;
	private String title;
	private long notificationId;
	private String extras;
	private long broadcastTime;

	/**
	 * Stored but never read, unlike JPush, where this ID selects a custom notification builder.
	 */
	public void setBuilderId(int builderId) {
		this.builderId = builderId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public String getExtras() {
		return extras;
	}

	// 发出时间 (毫秒, System.currentTimeMillis 的时钟)；0 或已过去则立即发出
	public void setBroadcastTime(long broadcastTime) {
		this.broadcastTime = broadcastTime;
	}

	public long getBroadcastTime() {
		return broadcastTime;
	}
}
