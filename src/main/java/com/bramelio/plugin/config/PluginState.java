/*
 * Static settings shared by the whole plugin, kept until changed. gatewayUrl must be set before a
 * query is posted, or the post fails and yields PE003.
 */
package com.bramelio.plugin.config;

import com.bramelio.plugin.view.LoadingView;

public final class PluginState {
	public static LoadingView loadingView; // 商户自己的进度条，null 时用默认的
	public static boolean continuePayEnabled; // 未支付时是否询问继续支付
	public static String gatewayUrl; // 支付网关的查询地址，由商户应用设置
}
