// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class StringUtil {
	/** text with every occurrence of key in the colour (e.g. "#60B9B5"). */
	public static SpannableString getSpanbleByColor(String text, String key, String color) {
		SpannableString s = new SpannableString(text);
		int c = Color.parseColor(color);
		for (int i = text.indexOf(key); key.length() > 0 && i >= 0; i = text.indexOf(key, i + key.length()))
			s.setSpan(new ForegroundColorSpan(c), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
