/*
 * Merchant key read globally; the test shows a key unlike the gateway's gets the query refused
 * with G002.
 */
package com.bramelio.plugin.config;

public final class SignConfig {
	public static String appKey; // 商户的密钥，由商户应用设置
}
