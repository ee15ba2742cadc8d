/*
 * Holder filled by ExitQueryTask: errorCode and errorMsg are set only with responseCode 02, and
 * transStatus only with 00.
 */
package com.bramelio.plugin.network.http.response;

public class QueryResult {
	public String responseCode; // 00 查到结果，01 查询超时，02 查询异常
	public String errorCode;
	public String errorMsg;
	public String transStatus; // A001 已支付，A003/A004 未支付
}
