// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BitmapUtil {
	private static final int QR_SIZE = 400;

	/** A QR code of the text; null when it cannot be encoded. */
	public static Bitmap createQRImage(String text) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
			int w = m.getWidth(), h = m.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes the bitmap as a PNG at path (folders made); false on failure. */
	public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
		} catch (Exception e) {
			return false;
		}
	}
}
