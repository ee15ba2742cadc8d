/*
 * Handles the positive button of the continue-payment dialog. It reopens the payVoucher URI with a
 * VIEW intent and marks the app as launched, so the next return to the activity triggers a fresh
 * order query.
 */
package com.bramelio.plugin.inner_plugin.wechat_plugin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ContinuePayClickListener implements DialogInterface.OnClickListener {
	final WeChatNotifyActivity activity;

	ContinuePayClickListener(WeChatNotifyActivity weChatNotifyActivity) {
		this.activity = weChatNotifyActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.resumeCount--; // 抵消回到本页面时 onResume 的计数
		this.activity.wechatLaunched = true;
		dialog.dismiss();
		String voucher = this.activity.extras.getString("payVoucher");
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(voucher));
		this.activity.startActivity(intent);
	}
}
