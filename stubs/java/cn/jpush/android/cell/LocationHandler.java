// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.cell;

import android.os.Handler;

class LocationHandler extends Handler {
}
