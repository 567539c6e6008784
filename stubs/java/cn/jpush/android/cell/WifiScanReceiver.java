// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class WifiScanReceiver extends BroadcastReceiver {
	final LocationProvider provider;

	WifiScanReceiver(LocationProvider provider) {
		this.provider = provider;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("JPushCell", "wifi scan " + intent.getAction());
	}
}
