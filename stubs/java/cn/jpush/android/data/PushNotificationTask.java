// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.data;

public class PushNotificationTask extends PushTask {
	public String conditionKey;
	public String conditionValue;
	public String downloadTag;
	public String packageName;
	public boolean hasDownloadTag;
	public boolean notifyOnComplete;
	public boolean autoInstall;
}
