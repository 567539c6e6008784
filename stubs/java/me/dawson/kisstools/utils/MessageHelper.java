// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class MessageHelper {
	/** Shows a progress dialog (ProgressDialog.show's arguments) spinning the given drawable. */
	public static ProgressDialog showProgress(Context context, String title, String message,
			boolean indeterminate, boolean cancelable, int drawableRes) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setIndeterminateDrawable(context.getResources().getDrawable(drawableRes));
		dialog.show();
		return dialog;
	}
}
