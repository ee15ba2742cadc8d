/*
 * Sends a payment request to an external app and reports the outcome to the caller through
 * setResult. onCreate either finishes at once with an error passed in the extras, or opens the
 * payVoucher URI. Every second onResume (the return from that app) sends a signed MQ001 query
 * through ExitQueryTask, and the presenter built with this activity delivers the answer to
 * onQueryResult. For A003/A004 a dialog is offered, and its listeners change resumeCount,
 * wechatLaunched, extras and progressDialog directly. finishWithResult is the single exit that
 * builds the result bundle.
 */
package com.bramelio.plugin.inner_plugin.wechat_plugin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.bramelio.plugin.config.SignConfig;
import com.bramelio.plugin.config.PluginState;
import com.bramelio.plugin.network.crypto.SignUtils;
import com.bramelio.plugin.network.http.ExitQueryTask;
import com.bramelio.plugin.network.http.response.QueryResult;
import com.bramelio.plugin.broker.PayPresenter;
import com.bramelio.plugin.view.ConfirmDialogBuilder;
import com.bramelio.plugin.view.DefaultLoadingView;
import com.bramelio.plugin.view.LoadingView;
import com.bramelio.plugin.Presenter.callback.PresenterCallback;
import com.bramelio.plugin.utils.PluginLogger;
import com.bramelio.plugin.utils.PluginTools;

import java.util.HashMap;

public class WeChatNotifyActivity extends Activity implements PresenterCallback {


	// 从启动 Intent 取得的数据
	private String appId = null; // 应用ID
	private String orderNo = null; // 商户订单号
	// 以下是可能返回的错误信息
	private String errorCode = null;
	private String respMsg = null;

	/**
	 * The parity of this count drives the query. The first resume after onCreate makes it 1 and
	 * does nothing. The resume after coming back from the payment app makes it 2, which sends the
	 * query.
	 */
	int resumeCount = 0; // onResume 的次数，偶数次时发起查询

	private boolean stopped = false; // 当前的Activity是否被后台化了
	boolean wechatLaunched = false; // 当前的Activity是否成功开启了微信支付

	LoadingView progressDialog = null; // 调用微信支付的进度条


	private AlertDialog confirmDialog = null;// 微信支付的补救对话框（做继续支付操作）

	Bundle extras = null; // 从上面界面传入的数据
	private PayPresenter presenter = null; // 经纪人对象

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// 取出外面传进来的数据
		extras = getIntent().getExtras();
		PluginLogger.log("进入微信通知页面");

		super.onCreate(savedInstanceState);
		// 实例化进度条
		if (PluginState.loadingView == null) {
			progressDialog = new DefaultLoadingView(this);
		} else {
			progressDialog = PluginState.loadingView;
		}
		stopped = false;
		wechatLaunched = false;

		this.appId = this.extras.getString("appId");
		this.orderNo = this.extras.getString("mhtOrderNo");
		this.errorCode = this.extras.getString("errorCode");
		this.respMsg = this.extras.getString("respMsg");

		setFinishOnTouchOutside(false);

		// Error extras mean the request already failed before this screen. The activity then ends
		// with status "01" and those values, without opening anything.
		if (this.errorCode != null || this.respMsg != null) {
			finishWithResult("01", this.errorCode, this.respMsg);
		} else {
			launch: {
				progressDialog.show();
				progressDialog.setMessage("正在加载微信支付...");

				String voucher = this.extras.getString("payVoucher");
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(voucher));
				try {
					startActivity(intent); // 把用户引流到微信去付款
				} catch (ActivityNotFoundException e) {
					// 没有找到该解析该URL的应用程序
					wechatLaunched = false;

					// 如果没有应用，直接返回信息
					if (!this.isFinishing()) {
						// When no app handles the voucher URI, the activity ends with error PE007.
						// The labeled break skips the line that marks the launch as done.
						finishWithResult("01", "PE007", "用户未安装微信客户端");
						break launch;
					}
				}
				// 标记开启微信成功了
				wechatLaunched = true;
			}
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Holo_InputMethod);
		presenter = new PayPresenter(this);// 创建经纪人对象
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		PluginLogger.log("加载数据");
	}

	@Override
	public final void onQueryResult(QueryResult queryResult) {
		// Maps the query outcome to a result. "01" becomes timeout status "03" with PE002, and
		// "02" passes the query's own error through as "01". Any other code is judged by
		// transStatus. A transStatus other than A001, A003 or A004 finishes nothing and leaves the
		// activity open.
		String respCode = queryResult.responseCode;
		if (respCode.equals("01")) { // 查询超时
			finishWithResult("03", "PE002", "微信交易查询超时");
		} else if (respCode.equals("02")) { // 查询异常
			finishWithResult("01", queryResult.errorCode, queryResult.errorMsg);
		} else { // 非上述两种情况，就是查询到结果了
			String transStatus = queryResult.transStatus;
			if (transStatus.equals("A001")) { // 用户已微信支付完成
				finishWithResult("00", null, null);
			} else if (transStatus.equals("A003") || transStatus.equals("A004")) {
				if (PluginState.continuePayEnabled) {// 弹对话框询问是否继续支付
					if (!isFinishing()) {
						confirmDialog = new ConfirmDialogBuilder(this, "提示",
								"是否继续完成微信支付?",
								new ContinuePayClickListener(this),
								new CancelPayClickListener(this)).create();

						// 先关闭进度条，再显示确认框
						progressDialog.dismiss();
						confirmDialog.show();

					}
				} else {
					finishWithResult("02", null, null);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginLogger.log("onResume");
		// 已后台化且没有成功开启微信支付时不做处理
		if (stopped) {
			if (!wechatLaunched) {
				return;
			}
		}

		resumeCount++;
		if (resumeCount % 2 == 0) {

			progressDialog.show();
			progressDialog.setMessage("正在退出微信支付...");

			String funcode = "MQ001";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("funcode", funcode);
			params.put("appId", appId);
			params.put("mhtOrderNo", orderNo);

			String mhtCharset = "UTF-8";
			params.put("mhtCharset", mhtCharset);

			// The signature covers only the four fields above: it is the MD5 of the joined text
			// plus "&" plus the MD5 of the app key. The signature and sign type are added
			// afterwards, and the map is joined again for sending.
			String plain = PluginTools.joinParams(params, true, false);
			String signature = SignUtils.md5(plain + "&"
					+ SignUtils.md5(SignConfig.appKey));
			params.put("mhtSignature", signature);
			String signType = "MD5";
			params.put("mhtSignType", signType);

			String strParams = PluginTools.joinParams(params, false, true);

			// The query runs asynchronously. Clearing wechatLaunched afterwards means a later trip
			// to the background and back, without a new launch, is not counted.
			new ExitQueryTask(presenter, 3, null).execute(strParams);

			wechatLaunched = false;
		}
	}

	/**
	 * Dismisses the progress view and returns RESULT_FIRST_USER with respCode. errorCode and
	 * respMsg are added only for "01" and "03". For example, ("00", null, null) yields a bundle
	 * holding respCode alone.
	 */
	final void finishWithResult(String status, String errCode, String errMsg) {
		dismissProgress();

		Intent intent = new Intent();
		Bundle bd = new Bundle();
		bd.putString("respCode", status);

		if (status.equals("01") || status.equals("03")) { // 异常情况
			bd.putString("errorCode", errCode);
			bd.putString("respMsg", errMsg);
		}
		intent.putExtras(bd);
		setResult(RESULT_FIRST_USER, intent);

		finish();
		wechatLaunched = false;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			PluginLogger.log("点击了HOME");
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginLogger.log("微信通知Activity结束");
		// Marks the activity as backgrounded so that onResume can tell a return from the payment
		// app apart from other returns.
		stopped = true;
		dismissProgress();
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			PluginLogger.log("微信通知进度条结束");
		}
	}
}
