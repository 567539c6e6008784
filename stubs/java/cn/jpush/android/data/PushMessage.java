// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.data;

public class PushMessage {
	public String topics;
	public String alias;
	public boolean enabled;
	public boolean handled;
}
