/*
 * Base class for location requests: it gathers cell JSON from CellCollector, Wi-Fi scan JSON from
 * WifiCollector and a cached location string from LocationCache, and subclasses supply
 * requestLocation. start sets the shared PushService.isLocating flag, so a second start returns at
 * once until stop clears it. Each source is read only when its permission is held. start can
 * register receiver for two intent actions while turning Wi-Fi on; otherwise it ends by calling
 * requestLocation. stop stops cache updates, turns Wi-Fi off again when wifiWasEnabled is false,
 * and resets state. startWifiScan moves state from 1 to 2 and passes the timing to handler
 * messages.
 */
package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.service.PushService;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushActions;

import java.util.Date;

import org.json.JSONArray;

public abstract class LocationProvider
{

    /**
     * Seven strings decoded in the static block, used as the default tag, four permission names
     * and two intent actions.
     */
    private static final String strings[];
    public static int timeoutMs;
    public static boolean enabled;
    static boolean debug;
    protected boolean active;
    public String tag;
    Context context;
    int counter;
    CellCollector cellCollector;
    WifiCollector wifiCollector;
    long startTime;
    /**
     * startWifiScan proceeds only from 1 and moves it to 2; stop unregisters the receiver and
     * resets it to 0 only when it is above 0.
     */
    int state;
    int cellIds[];
    boolean wifiTriggered;
    private LocationCache cache;
    JSONArray wifiJson;
    /**
     * Wi-Fi state captured in start; stop turns Wi-Fi off when it is false.
     */
    private boolean wifiWasEnabled;
    private String locationString;
    LocationHandler handler;
    private boolean useWifi;
    /**
     * When true, start returns without calling requestLocation.
     */
    private boolean registered;
    private final Date createdAt;
    boolean locating;
    boolean cacheOnly;
    final BroadcastReceiver receiver;
    private int lastUpdate;
    private JSONArray cellJson;

    private LocationProvider(Context context1)
    {
        useWifi = false;
        registered = false;
        createdAt = new Date();
        cacheOnly = false;
        receiver = new WifiScanReceiver(this);
        // The field keeps the application context, while the collectors and the cache receive the
        // context passed in.
        context = context1.getApplicationContext();
        cellCollector = new CellCollector(context1);
        wifiCollector = new WifiCollector(context1);
        cache = new LocationCache(context1);
    }

    private LocationProvider(Context context1, String tag)
    {
        this(context1);
        // A null or empty tag falls back to strings[0].
        if(tag == null || "".equals(tag))
        {
            tag = strings[0];
        }
        this.tag = tag;
    }

    private LocationProvider(Context context1, String tag, boolean cacheOnly)
    {
        this(context1, tag);
        this.cacheOnly = cacheOnly;
    }

    public LocationProvider(Context context1, String tag, boolean cacheOnly, boolean useWifi)
    {
        this(context1, tag, cacheOnly);
        this.useWifi = useWifi;
    }

    void showDebugToast(Object message)
    {
        if(debug)
        {
            // Runs only when debug is set; message must then be non-null because toString is
            // called on it.
            message.toString();
            Logger.info();
            String text = String.valueOf(message);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean hasRequiredPermissions(Context context1)
    {
        // All four permissions must be held; stop checks this before unregistering the receiver.
        return PushActions.hasPermission(context1, strings[4]) && PushActions.hasPermission(context1, strings[3]) && PushActions.hasPermission(context1, strings[2]) && PushActions.hasPermission(context1, strings[1]);
    }

    public final String getLocation()
    {
        // Never returns null: a missing cached location becomes the empty string.
        String s = cache.getLocation();
        if(s == null)
        {
            s = "";
        }
        return s;
    }

    public abstract void requestLocation();

    public final void setCellJson(JSONArray jsonarray)
    {
        cellJson = jsonarray;
    }

    public final JSONArray getCellJson()
    {
        JSONArray jsonarray;
        // Returns null without this permission. A located CDMA cell is read fresh; otherwise it
        // returns the array stored by start or setCellJson.
        if(!PushActions.hasPermission(context, strings[4]))
        {
            jsonarray = null;
        } else
        if(cellCollector.isCellFound())
        {
            jsonarray = cellCollector.getCellJson();
        } else
        {
            jsonarray = cellJson;
        }
        return jsonarray;
    }

    public final void setWifiJson(JSONArray jsonarray)
    {
        wifiJson = jsonarray;
    }

    public final JSONArray getWifiJson()
    {
        JSONArray jsonarray;
        if(wifiJson != null)
        {
            jsonarray = wifiJson;
        } else
        {
            jsonarray = null;
        }
        return jsonarray;
    }

    public final void startWifiScan()
    {
        // Runs only from state 1, so later calls do nothing until state is set back to 1.
        if(state != 1)
        {
            return;
        }
        CellLocation.requestLocationUpdate();
        state = 2;
        handler.sendEmptyMessage(1);
        // If Wi-Fi is already on, a scan starts at once and wifiTriggered stays false because this
        // method did not enable Wi-Fi.
        if(wifiCollector.getWifiManager().isWifiEnabled())
        {
            wifiCollector.getWifiManager().startScan();
            wifiTriggered = false;
            return;
        }
        // With Wi-Fi off and useWifi false, message 5 is posted immediately rather than waiting.
        if(!useWifi)
        {
            handler.sendEmptyMessageDelayed(5, 0L);
            return;
        }
        startTime = System.currentTimeMillis();
        // Enabling Wi-Fi is tried only when enabled is set. If it is not tried or fails, message 5
        // is posted after 8000 ms.
        if(enabled && wifiCollector.getWifiManager().setWifiEnabled(true))
        {
            wifiTriggered = true;
        } else
        {
            handler.sendEmptyMessageDelayed(5, 8000L);
        }
    }

    public final void start()
    {
    	if (PushService.isLocating)
    		return;
    	PushService.isLocating = true;
    	// Both are forced to false here, overriding the constructor values. The
    	// receiver-registering branch below is therefore not reached, and the final check falls
    	// through to requestLocation.
    	useWifi = false;
    	cacheOnly = false;
    	if (!PushActions.hasPermission(context, strings[4])) {
            Logger.warn();
            cellJson = null;
        } else {
        	cellJson = cellCollector.getCellsJson();
        }
        
        if (!PushActions.hasPermission(context, strings[3])) {
        	Logger.warn();
        	wifiJson = null;
        } else {
        	// Recorded before anything changes Wi-Fi, so stop can restore the earlier state.
        	wifiWasEnabled = wifiCollector.isWifiEnabled();
            if(wifiCollector.isWifiEnabled())  {
            	wifiJson = wifiCollector.getScanResultsJson();
            } else if(!useWifi) {
            	wifiJson = null;
            } else if (!PushActions.hasPermission(context, strings[2])) {
            	Logger.warn();
            	wifiJson = null;
            } else if (!cacheOnly) {
            	context.registerReceiver(receiver, new IntentFilter(strings[6]));
            	context.registerReceiver(receiver, new IntentFilter(strings[5]));
            	wifiCollector.getWifiManager().setWifiEnabled(true);
            	registered = true;
            }
        }
        
        if (!PushActions.hasPermission(context, strings[1]))
        {
            Logger.warn();
            locationString = "";
        } else if(cache.isEnabled()) {
        	cache.startUpdates();
        	// The cached location is used only if it is non-empty and was updated less than 30000
        	// ms ago. Otherwise locationString keeps its earlier value.
        	if(!"".equals(cache.getLocation()) && cache.getLocation() != null && System.currentTimeMillis() - cache.getUpdateTime() < 30000L)
            {
                lastUpdate = 0;
                locationString = cache.getLocation();
            }
        } else  {
        	locationString = "";
        }
        
        // A registered receiver or a cache-only run ends here without requestLocation.
        if(registered || cacheOnly) {
            return;
        }
        requestLocation();
    }

    public final void stop()
    {
		// The shared flag is cleared first, so a new start can proceed even if a later step
		// throws.
		PushService.isLocating = false;
        if(PushActions.hasPermission(context, strings[1]) && cache.isEnabled())
        {
            cache.stopUpdates();
        }
        // Wi-Fi is switched off whenever it was off at start, as long as the strings[2] permission
        // is held.
        if(!wifiWasEnabled && PushActions.hasPermission(context, strings[2]))
        {
            wifiCollector.getWifiManager().setWifiEnabled(false);
        }
        // The receiver is unregistered only when state is above 0 and all four permissions are
        // held; the handler is then dropped.
        if(state > 0 && LocationProvider.hasRequiredPermissions(context))
        {
            context.unregisterReceiver(receiver);
            handler = null;
            state = 0;
            if(!wifiWasEnabled)
            {
                active = false;
                wifiCollector.getWifiManager().setWifiEnabled(false);
            }
        }
    }

    // Decodes the obfuscated string table and sets the defaults.
    static 
    {
        String encoded[] = {
            "", "", "", "", "", "", ""
        };
        String decoded[] = new String[7];
        for(int n = 0; n < encoded.length; n++)
        {
            char ac[] = encoded[n].toCharArray();
            int length = ac.length;
            int i = 0;
            do
            {
                char c = ac[i];
                int key;
                switch(i % 5)
                {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 82;
                    break;
                }
                ac[i] = (char)(key ^ c);
                i++;
            } while(length > i);
            decoded[n] = (new String(ac)).intern();
        }
        strings = decoded;
        // Defaults: a 15000 ms timeout, enabling Wi-Fi allowed through enabled, and debug toasts
        // off.
        timeoutMs = 15000;
        enabled = true;
        debug = false;
    }
}
