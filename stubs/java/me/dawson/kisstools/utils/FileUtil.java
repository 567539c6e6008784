// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import me.dawson.kisstools.KissTools;

public class FileUtil {
	private static SharedPreferences prefs(String name) {
		return KissTools.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String readSharedString(String prefsName, String key) {
		return prefs(prefsName).getString(key, "");
	}

	public static int readSharedInteger(String prefsName, String key) {
		return prefs(prefsName).getInt(key, 0);
	}

	public static void writeShared(String prefsName, String value, String key) {
		prefs(prefsName).edit().putString(key, value).commit();
	}

	public static void writeShared(String prefsName, int value, String key) {
		prefs(prefsName).edit().putInt(key, value).commit();
	}

	/** A bare name is a file of the app's own storage; a path is a path. */
	private static File file(String name) {
		return name.contains("/") ? new File(name)
				: new File(KissTools.getContext().getFilesDir(), name);
	}

	public static boolean exists(String name) {
		return file(name).exists();
	}

	public static boolean delete(String name) {
		return file(name).delete();
	}

	public static byte[] getByteFromFile(String name) {
		try (InputStream in = new FileInputStream(file(name))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static String readFromRom(String name) {
		byte[] b = getByteFromFile(name);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static boolean writeToRom(String name, String content) {
		try (FileOutputStream out = new FileOutputStream(file(name))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int getResId(String name, String type) {
		Context c = KissTools.getContext();
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}
}
