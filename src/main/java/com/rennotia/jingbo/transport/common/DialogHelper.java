/*
 * Confirm builds and shows the dialog at once, so it must run on the UI thread;
 * setCancelable(false) stops back and outside taps from closing it, leaving the two buttons as the
 * only way out.
 */
package com.rennotia.jingbo.transport.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Two-button dialogs.
 */
public class DialogHelper {

	public static void Confirm(Context context, String title, String message, String positiveText,
			DialogInterface.OnClickListener onPositive, String negativeText,
			DialogInterface.OnClickListener onNegative) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveText, onPositive)
				.setNegativeButton(negativeText, onNegative).show();
	}
}
