/*
 * Builds the continue-paying question as a dialog that back and outside touches can't dismiss. Its
 * positive 继续支付 button and negative 取消 button each run the caller's listener.
 */
package com.bramelio.plugin.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class ConfirmDialogBuilder {
	private final AlertDialog.Builder builder;

	public ConfirmDialogBuilder(Context context, String title, String message,
			OnClickListener onContinue, OnClickListener onCancel) {
		builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton("继续支付", onContinue)
				.setNegativeButton("取消", onCancel);
	}

	/**
	 * Each call creates a new dialog from the same settings; the caller still has to show it.
	 */
	public AlertDialog create() {
		return builder.create();
	}
}
