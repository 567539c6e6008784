/*
 * Holds one cell reading, filled through setters: cell id, MCC, network and system ids, tag and
 * coordinates. It renders the reading as text through a static format string built in the static
 * block. toJsonArray parses that text back into a JSONObject, so the format must produce valid
 * JSON for toJsonArray to return a non-null array.
 */
package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellInfo
{

    private static final String format;
    private int cellId;
    private int mcc;
    private double latitude;
    private double longitude;
    private String tag;
    private int systemId;
    private int networkId;

    public CellInfo()
    {
    }

    public final int getCellId()
    {
        return cellId;
    }

    public final void setCellId(int i)
    {
        cellId = i;
    }

    public final void setTag(String s)
    {
        tag = s;
    }

    public final JSONArray toJsonArray()
    {
        JSONArray jsonarray;
        jsonarray = new JSONArray();

        try {
        	// On a parse failure the error is logged and null is returned, not an empty array.
        	jsonarray.put(new JSONObject(toString()));
        } catch (JSONException ex) {
        	CellInfo.class.getSimpleName();
        	ex.getMessage();
        	Logger.warn();
        	jsonarray = null;
        }
        return jsonarray;
    }

    public final void setMcc(int i)
    {
        mcc = i;
    }

    public final void setSystemId(int i)
    {
        systemId = i;
    }

    public final void setNetworkId(int i)
    {
        networkId = i;
    }

    public final void setLatitude(double d)
    {
        latitude = d;
    }

    public final void setLongitude(double d)
    {
        longitude = d;
    }

    @Override
    public String toString()
    {
        // If String.format throws, the empty string is returned, and toJsonArray then fails to
        // parse it.
        String s = "";
        try
        {
            // The format's placeholders take the arguments in this fixed order: cellId, mcc,
            // networkId, systemId, tag, latitude, longitude.
            Object aobj[] = new Object[7];
            aobj[0] = Integer.valueOf(cellId);
            aobj[1] = Integer.valueOf(mcc);
            aobj[2] = Integer.valueOf(networkId);
            aobj[3] = Integer.valueOf(systemId);
            aobj[4] = tag;
            aobj[5] = Double.valueOf(latitude);
            aobj[6] = Double.valueOf(longitude);
            s = String.format(format, aobj);
        }
        catch(Exception exception) { }
        return s;
    }

	// Decodes the obfuscated format string.
	static
	{
		char ac[] = "".toCharArray();
        int length = ac.length;
        int i = 0;
        do
        {
            char c = ac[i];
            int key;
            // Same five-position key cycle as the other string tables, here with keys 3, 7, 81, 88
            // and 124.
            switch(i % 5)
            {
            case 0:
                key = 3;
                break;
            case 1:
                key = 7;
                break;
            case 2:
                key = 81;
                break;
            case 3:
                key = 88;
                break;
            default:
                key = 124;
                break;
            }
            ac[i] = (char)(key ^ c);
            i++;
        } while(length > i);
		format = (new String(ac)).intern();
	}

}
