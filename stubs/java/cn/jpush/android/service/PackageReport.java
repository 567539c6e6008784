// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

/** 应用安装、替换的上报内容 */
public class PackageReport {
	public final String type;
	public final String packageName;

	private PackageReport(String type, String packageName) {
		this.type = type;
		this.packageName = packageName;
	}

	public static PackageReport added(String packageName) {
		return new PackageReport("add", packageName);
	}

	public static PackageReport replaced(String packageName) {
		return new PackageReport("replace", packageName);
	}
}
