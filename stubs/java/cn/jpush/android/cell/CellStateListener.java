// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;

class CellStateListener extends PhoneStateListener {
	final CellCollector collector;

	CellStateListener(CellCollector collector) {
		this.collector = collector;
	}
}
