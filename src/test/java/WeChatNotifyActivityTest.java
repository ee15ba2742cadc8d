/*
 * Robolectric tests of WeChatNotifyActivity's payment flow against a local PayGateway started for
 * each test. Each test launches the activity with appId, order-1 and either a payVoucher or an
 * errorCode, then checks the result it finishes with. Returning from WeChat is simulated through
 * the lifecycle, and the test idles the main looper until the background query has answered.
 * orderStatus and the queries counter let a test pick the gateway's answer and count the queries
 * it got.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;


import com.bramelio.plugin.config.PluginState;
import com.bramelio.plugin.config.SignConfig;
import com.bramelio.plugin.inner_plugin.wechat_plugin.activity.WeChatNotifyActivity;
import com.bramelio.plugin.view.LoadingView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeChatNotifyActivityTest {
    /**
     * The voucher is opened as the data of an ACTION_VIEW intent, so the tests compare it with the
     * started intent's data string.
     */
    private static final String VOUCHER = "weixin://wxpay/bizpayurl?pr=abc";

    /**
     * Created fresh for every test and stopped after it; the subclass counts each query and
     * answers orderStatus when one is set.
     */
    private PayGateway gateway;
    private String orderStatus; // what the gateway answers; null: its own answer (not paid)
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger queries = new AtomicInteger();

    @Before
    public void startGateway() throws Exception {
        // The same key as SignConfig.appKey below, so the plugin's signatures match unless a test
        // changes one of them.
        gateway = new PayGateway("merchant-key") {
            @Override
            protected String transStatus(String orderNo) {
                queries.incrementAndGet();
                return orderStatus != null ? orderStatus : super.transStatus(orderNo);
            }
        };
        // Port 0 picks any free port; the returned address becomes the URL ExitQueryTask posts to.
        PluginState.gatewayUrl = gateway.start(0);
        SignConfig.appKey = "merchant-key";
        // Static state outlives a test, so it is reset each time: no merchant view means the
        // default ProgressDialog, and no continue prompt.
        PluginState.loadingView = null;
        PluginState.continuePayEnabled = false;
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * Builds the launch intent with fixed app and order ids plus the one extra a test chooses,
     * then runs create, start and resume through setup().
     */
    private static ActivityController<WeChatNotifyActivity> start(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString("appId", "app1");
        extras.putString("mhtOrderNo", "order-1");
        extras.putString(key, value);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatNotifyActivity.class)
                .putExtras(extras);
        return Robolectric.buildActivity(WeChatNotifyActivity.class, intent).setup();
    }

    /** Leaves for WeChat and comes back, then waits until the query is answered. */
    private static void returnFromWeChat(ActivityController<WeChatNotifyActivity> controller, BooleanSupplier done)
            throws InterruptedException {
        // Leaving and coming back; the tests rely on the order query following this resume.
        controller.pause().stop().restart().resume();
        // Polls up to 500 times at 20 ms, about ten seconds, because the query runs off the main
        // thread; each idle runs posted main-thread work such as onPostExecute.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static WeChatNotifyActivity payAndReturn() throws InterruptedException {
        ActivityController<WeChatNotifyActivity> controller = start("payVoucher", VOUCHER);
        returnFromWeChat(controller, controller.get()::isFinishing);
        return controller.get();
    }

    /**
     * Every outcome finishes with result code 1; what happened is told by the respCode and
     * errorCode extras.
     */
    private static void assertResult(WeChatNotifyActivity activity, String respCode, String errorCode) {
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(respCode, result.getString("respCode"));
        assertEquals(errorCode, result.getString("errorCode"));
    }

    @Test
    public void errorHandedInReturnsItAtOnce() {
        // A given errorCode comes back at once as 01 with that code, and WeChat is never opened.
        WeChatNotifyActivity activity = start("errorCode", "E100").get();
        assertResult(activity, "01", "E100");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void opensWeChatWithVoucherBehindLoadingView() {
        WeChatNotifyActivity activity = start("payVoucher", VOUCHER).get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(VOUCHER, opened.getDataString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsMerchantsLoadingView() {
        StringBuilder calls = new StringBuilder();
        PluginState.loadingView = new LoadingView() {
            public void show() { calls.append("show;"); }
            public void setMessage(String message) { calls.append(message).append(';'); }
            public void dismiss() { calls.append("dismiss;"); }
        };
        start("payVoucher", VOUCHER);
        assertEquals("show;正在加载微信支付...;", calls.toString());
    }

    @Test
    public void withoutWeChatReturnsPE007() {
        // checkActivities(true) makes starting an intent nothing resolves fail, as with WeChat not
        // installed, which gives 01/PE007.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertResult(start("payVoucher", VOUCHER).get(), "01", "PE007");
    }

    @Test
    public void queryOnReturnGivesOrderState() throws Exception {
        orderStatus = "A001";
        // A001 gives 00, and the default A004 gives 02.
        assertResult(payAndReturn(), "00", null);
        orderStatus = null;
        assertResult(payAndReturn(), "02", null);
        queries.set(0);
        orderStatus = "A002"; // still in progress
        // A002 is never final, so all tries are used: three queries, then 03 with PE002.
        assertResult(payAndReturn(), "03", "PE002");
        assertEquals(3, queries.get());
    }

    @Test
    public void queryFailuresReturnError() throws Exception {
        // A key unlike the gateway's breaks the signature; the gateway's G002 and its message come
        // back as 01 with respMsg.
        SignConfig.appKey = "wrong-key";
        WeChatNotifyActivity refused = payAndReturn();
        assertResult(refused, "01", "G002");
        assertEquals("签名错误", shadowOf(refused).getResultIntent().getStringExtra("respMsg"));
        SignConfig.appKey = "merchant-key";
        gateway.stop();
        // With the server stopped the connection fails, giving 01/PE003.
        assertResult(payAndReturn(), "01", "PE003");
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so the latest alert may be the loading view;
     * that one gives null here.
     */
    private static AlertDialog confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    @Test
    public void notPaidAsksToContinue() throws Exception {
        // With the prompt on, an unpaid order (A004) shows the confirm dialog instead of
        // finishing.
        PluginState.continuePayEnabled = true;
        ActivityController<WeChatNotifyActivity> controller = start("payVoucher", VOUCHER);
        WeChatNotifyActivity activity = controller.get();
        // Takes the first WeChat intent off the queue so the check below sees only the one the
        // positive button starts.
        shadowOf(activity).getNextStartedActivity();
        returnFromWeChat(controller, () -> confirmDialog() != null);
        AlertDialog dialog = confirmDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VOUCHER, shadowOf(activity).getNextStartedActivity().getDataString());

        // Clears the latest dialog so the wait below needs a second confirm dialog, not the first.
        ShadowAlertDialog.reset();
        returnFromWeChat(controller, () -> confirmDialog() != null);
        // The negative button ends the payment as not paid, 02; one query ran per return, two in
        // all.
        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, "02", null);
        assertEquals(2, queries.get());
    }
}
