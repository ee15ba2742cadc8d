/*
 * LoadingView backed by a ProgressDialog; the test shows it is what appears when
 * PluginState.loadingView is null.
 */
package com.bramelio.plugin.view;

import android.app.ProgressDialog;
import android.content.Context;

public class DefaultLoadingView implements LoadingView {
	private final ProgressDialog dialog;

	public DefaultLoadingView(Context context) {
		dialog = new ProgressDialog(context);
		// Not cancelable, so the back key can't close it while the query runs; dismiss() has to.
		dialog.setCancelable(false);
	}

	@Override
	public void show() {
		dialog.show();
	}

	@Override
	public void setMessage(String message) {
		dialog.setMessage(message);
	}

	@Override
	public void dismiss() {
		dialog.dismiss();
	}
}
