/*
 * Handles the negative button of the continue-payment dialog. It closes the dialog and any
 * progress view, clears the launch flag, and ends the activity with status "02" and no error
 * fields.
 */
package com.bramelio.plugin.inner_plugin.wechat_plugin.activity;

import android.content.DialogInterface;

import com.bramelio.plugin.utils.PluginLogger;

final class CancelPayClickListener implements DialogInterface.OnClickListener {
	final WeChatNotifyActivity activity;

	CancelPayClickListener(WeChatNotifyActivity weChatNotifyActivity) {
		this.activity = weChatNotifyActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
		if (this.activity.progressDialog != null) {
			this.activity.progressDialog.dismiss();
			dialog.dismiss();
			PluginLogger.log("微信通知进度条结束");
		}
		this.activity.wechatLaunched = false;
		this.activity.finishWithResult("02", null, null);
	}
}
