// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.data;

import java.io.Serializable;

public class PushTask implements Serializable {
	public String messageId;
	public String title;
	public String notificationText;
	public String filePath;
	public int downloadState;
	public int type;
	public boolean needsRestart;
	public boolean skipDownload;
	public boolean needReport;
	public boolean silent;

	public boolean isDownloadComplete() {
		return downloadState == 1;
	}

	public boolean isDownloadTask() {
		return type == 1 || type == 2;
	}

	public boolean isAppDownload() {
		return type == 1;
	}

	public boolean isRichPush() {
		return type == 2;
	}

	public boolean isSilentDownload() {
		return silent;
	}

	public String getFilePath() {
		return filePath;
	}
}
