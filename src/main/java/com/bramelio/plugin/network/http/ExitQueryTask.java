/*
 * Runs the order query off the main thread after the user returns from WeChat. doInBackground
 * posts the prebuilt form body (the first execute argument) to the gateway up to tries times, then
 * onPostExecute, on the main thread, closes the loading view and hands the QueryResult to the
 * presenter. An attempt stops the loop at once on a network failure (02/PE003), on a gateway
 * refusal (02 with the gateway's errorCode), or on a final status A001, A003 or A004 (00). Only
 * when every attempt returns some other status is the result 01.
 */
package com.bramelio.plugin.network.http;

import android.os.AsyncTask;

import com.bramelio.plugin.broker.PayPresenter;
import com.bramelio.plugin.config.PluginState;
import com.bramelio.plugin.network.http.response.QueryResult;
import com.bramelio.plugin.utils.PluginLogger;
import com.bramelio.plugin.view.LoadingView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

// 退出微信支付后向支付网关查询订单状态，未到最终状态时重试
public class ExitQueryTask extends AsyncTask<String, Void, QueryResult> {
	private final PayPresenter presenter;
	/**
	 * Upper bound on posts; zero or less skips the loop and gives 01 without sending anything.
	 */
	private final int tries;
	private final LoadingView loadingView; // 结束时关闭，可为 null

	public ExitQueryTask(PayPresenter presenter, int tries,
			LoadingView loadingView) {
		this.presenter = presenter;
		this.tries = tries;
		this.loadingView = loadingView;
	}

	@Override
	protected QueryResult doInBackground(String... body) {
		QueryResult result = new QueryResult();
		// No pause between attempts: the next post starts as soon as a non-final status arrives.
		for (int i = 0; i < tries; i++) {
			Map<String, String> reply;
			try {
				// Any exception ends the task without further tries, including a missing body
				// argument, an unset gatewayUrl, a timeout, or an error HTTP status, which makes
				// getInputStream throw.
				reply = post(body[0]);
			} catch (Exception e) {
				PluginLogger.log("查询失败: " + e);
				result.responseCode = "02";
				result.errorCode = "PE003";
				result.errorMsg = "网络连接失败";
				return result;
			}
			// Checked before the status, so a reply carrying both errorCode and transStatus counts
			// as refused; errorMsg may be null if the gateway sent none.
			if (reply.get("errorCode") != null) { // 网关拒绝
				result.responseCode = "02";
				result.errorCode = reply.get("errorCode");
				result.errorMsg = reply.get("errorMsg");
				return result;
			}
			String status = reply.get("transStatus");
			// Any other status, such as A002 or none at all, falls through to the next try; the
			// test counts three posts for A002.
			if ("A001".equals(status) || "A003".equals(status)
					|| "A004".equals(status)) {
				result.responseCode = "00";
				result.transStatus = status;
				return result;
			}
		}
		result.responseCode = "01"; // 多次查询仍未到最终状态
		return result;
	}

	@Override
	protected void onPostExecute(QueryResult result) {
		// Null is allowed and skipped; this runs on the main thread, where the view may be
		// touched.
		if (loadingView != null) {
			loadingView.dismiss();
		}
		presenter.onQueryResult(result);
	}

	/**
	 * Sends one form-encoded POST and parses the reply as key=value pairs joined by &. Connecting
	 * and reading each wait at most 10 seconds.
	 */
	private static Map<String, String> post(String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(
				PluginState.gatewayUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");
		// Closing the output finishes the request body before getInputStream reads the response.
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read gives -1 at end of stream; the > 0 test also stops on 0, which a blocking read only
		// returns for an empty buffer.
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		Map<String, String> reply = new HashMap<String, String>();
		// Example: "funcode=MQ001&mhtOrderNo=order-1&transStatus=A004" gives three entries. Only
		// values are URL-decoded; keys are kept as sent.
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			// A pair with no '=' or with an empty key (eq of -1 or 0) is dropped; a repeated key
			// keeps its last value.
			if (eq > 0) {
				reply.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return reply;
	}
}
