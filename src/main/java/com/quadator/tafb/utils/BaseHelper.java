package com.quadator.tafb.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quadator.tafb.activity.personal.LoginActivity;

public class BaseHelper {

	/** A progress dialog with the message; not shown yet (callers call show() when a request starts). */
	public static ProgressDialog showDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** A spinner without text; not shown yet. */
	public static ProgressDialog showSpinnerProgress(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static void shortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void goLogin(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}
}
