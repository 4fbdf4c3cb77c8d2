/*
 * Runs SDKActivity under Robolectric and checks its splash, SDK login, WebView JavaScript bridge,
 * payment, reporting, back-key and teardown behaviour. Before each test, launch fixes ANDROID_ID
 * and builds the activity, and the tests then share controller, activity and webView. Page calls
 * go through js, which invokes a bridge method reflectively on a separate thread named JavaBridge
 * and then drains the main looper. Replies that the activity sends back to the page are read by
 * jsArgument from the WebView's last evaluated script. Dialogs, toasts and logs from
 * MaiySDKManager are checked through Robolectric shadows.
 */
package com.dradevel.asmilusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradevel.sdk.milusdk.Manager.MaiySDKManager;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {
    /**
     * Rebuilt by launch before every test, so no test sees another's activity or WebView.
     */
    private ActivityController<SDKActivity> controller;
    private SDKActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // The fixed id is what loginLoadsGameAndChecksSignedLoginUrl expects as device_id in the
        // login URL.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        // setup() drives the activity through create, start and resume, so views and the bridge
        // exist before any test body runs.
        controller = Robolectric.buildActivity(SDKActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.root_web_view);
    }

    private AlertDialog latestDialog() {
        // Gives null while no dialog has been shown, which launchShowsSplashThenSdkLogin relies on
        // before the 1.5 s pass.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void idle() {
        // Runs only tasks already due on the paused main looper; it does not move the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits out the 1.5 s before the SDK login and answers it with the account.
    private void login(String account) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        answerLogin(account);
    }

    private void answerLogin(String account) {
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(account);
        // The click runs the login listener at once; the idle that follows runs whatever the
        // activity posts in reply.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Calls the page's JavaScript bridge "android" as the page would: on the WebView's bridge thread.
    private void js(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // Every bridge method is looked up with all-String parameters, so the number of args must
        // match its arity or getMethod throws.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets invoke work even when the bridge object's class is not public.
        m.setAccessible(true);
        // A one-slot array, because the lambda can capture only effectively final locals but must
        // hand the failure back.
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                m.invoke(bridge, (Object[]) args);
            } catch (Exception e) {
                // invoke wraps an exception thrown by the bridge method in
                // InvocationTargetException; getCause unwraps it for the assertion below.
                thrown[0] = e.getCause();
            }
        }, "JavaBridge");
        bridgeThread.start();
        // Waits for the call to finish so that its work posted to the main looper is queued before
        // idle runs it.
        bridgeThread.join();
        // A failure on the bridge thread is reported here on the test thread.
        assertNull(thrown[0]);
        idle();
    }

    private String jsArgument(String function) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "javascript:" + function + "('";
        assertTrue(js, js.startsWith(prefix) && js.endsWith("');"));
        // Strips the prefix and the 3-character tail "');" and turns doubled backslashes into
        // single ones; e.g. javascript:checkanLogin('x'); yields x.
        return js.substring(prefix.length(), js.length() - 3).replace("\\\\", "\\");
    }

    @Test
    public void launchShowsSplashThenSdkLogin() {
        ImageView splash = activity.findViewById(R.id.gameBg);
        // Checks that the splash image was created from the migu_shu drawable.
        assertEquals(R.drawable.migu_shu, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNull(ShadowAlertDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void loginLoadsGameAndChecksSignedLoginUrl() throws Exception {
        // Fires the WebView client's page-load callbacks as though a page had finished loading
        // before login.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        login("player1");
        assertEquals("http://localhost/play", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.gameBg).getVisibility());
        String url = jsArgument("checkanLogin");
        assertTrue(url, url.startsWith("http://localhost/login?"));

        // The TreeMap keeps keys in sorted order, which the signature string below is built in.
        Map<String, String> params = new TreeMap<>();
        StringBuilder sorted = new StringBuilder();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            // The limit of 2 keeps any '=' inside a value as part of that value.
            String[] kv = pair.split("=", 2);
            // Values are URL-decoded, so the signature is checked over decoded text.
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("player1", params.get("user_id"));
        assertEquals("a1b2c3", params.get("device_id"));
        // sdk_sign is removed before concatenation, so it is not part of its own input.
        String sign = params.remove("sdk_sign");
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Pairs are joined with no separator: {a=1, b=2} gives "a=1b=2", and the sign_key
            // string is then appended before hashing.
            sorted.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                (sorted + activity.getString(R.string.sign_key)).getBytes("UTF-8"));
        // BigInteger(1, …) reads the digest as positive, and %032x pads it with leading zeros to
        // 32 digits, so the result matches a hex string of fixed width.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
    }

    @Test
    public void emptyAccountLeavesSplash() {
        // showLogin rejects an empty trimmed account with loginError, so the game page is never
        // loaded.
        login("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameBg).getVisibility());
        // Null means loadUrl was never called on the WebView.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void uploadThenPayAsksSdkForUploadedRoleAndToastsUnpaid() throws Exception {
        // The enterGame upload must come first, because pay is expected to reuse its role r42 and
        // server s7.
        js("upload", "{\"data\":{\"action\":\"enterGame\",\"srvid\":\"s7\",\"srvidname\":\"七区\","
                + "\"rolename\":\"剑客\",\"cproleid\":\"r42\",\"rolelevel\":\"9\"}}");
        // c=0 takes the pay path; amount 1800 is expected to show as 18 in both the log and the
        // toast.
        js("pay", "{\"c\":0,\"d\":{\"amount\":1800,\"orderId\":\"o-1\",\"data\":{\"subject\":\"金币\"}}}");

        // ShadowLog keeps the Log.i lines that MaiySDKManager writes under its tag.
        String logs = ShadowLog.getLogsForTag("MaiySDKManager").toString();
        assertTrue(logs, logs.contains("role r42 剑客 level 9 in s7 七区"));
        assertTrue(logs, logs.contains("pay o-1: 18 for role r42 on server s7"));
        String toast = ShadowToast.getTextOfLatestToast();
        // showPay posts paymentError to the main looper, and the idle inside js runs it before
        // this toast is read.
        assertTrue(toast, toast.startsWith("充值失败") && toast.endsWith("预充值的金额：18"));
    }

    @Test
    public void payWithOtherCodeAsksNothing() throws Exception {
        // Any c other than 0 should neither call showPay nor show a toast.
        js("pay", "{\"c\":1,\"d\":{\"amount\":1800,\"orderId\":\"o-2\",\"data\":{\"subject\":\"金币\"}}}");
        // Relies on Robolectric clearing logs and toasts between tests.
        assertTrue(ShadowLog.getLogsForTag("MaiySDKManager").isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void logoutShowsExitDialog() throws Exception {
        js("logout");
        assertEquals("您的账号在其他设备上登录,点击确定退出游戏", shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void checkanLoginCallbackRunsG2bLoginOrShowsMessage() throws Exception {
        // With c=0, the openId from d is sent to the page's g2bLogin as JSON holding a url, a data
        // field and a platform field.
        js("checkanLoginCallback", "{\"c\":0,\"d\":{\"openId\":\"op9\"}}");
        JSONObject sent = new JSONObject(jsArgument("g2bLogin"));
        assertEquals("http://localhost/game?openId=op9", sent.getString("url"));
        assertEquals("op9", sent.getString("data"));
        assertEquals("wd", sent.getString("platform"));

        // With a nonzero c, the m text is shown in a dialog instead.
        js("checkanLoginCallback", "{\"c\":3,\"m\":\"登录已过期\"}");
        assertEquals("登录已过期", shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void backKeyAsksBeforeLeavingAndCancelStays() {
        // true means the activity handled the back key itself instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = latestDialog();
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses the dialog; the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sdkButtonsLoginPayAndReport() {
        // The denglu button opens the login dialog at once, without the 1.5 s wait.
        activity.findViewById(R.id.denglu).performClick();
        answerLogin("demo");
        assertTrue(ShadowLog.getLogsForTag("xxxxx").get(0).msg.contains("altUsername===demo"));

        activity.findViewById(R.id.zhifu).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("预充值的金额：18"));

        activity.findViewById(R.id.shangbao).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("小书童"));

        int toasts = ShadowToast.shownToastCount();
        // Clearing the logs makes get(0) below the entry from this click alone.
        ShadowLog.clear();
        activity.findViewById(R.id.shangbaos).performClick();
        assertTrue(ShadowLog.getLogsForTag("MaiySDKManager").get(0).msg.contains("role 9527 小书童"));
        // shangbaos reports the role without showing a toast, so the count does not change.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void destroyRecyclesSdk() {
        controller.destroy();
        // A new instance shows that destroy called recycle, which clears the singleton so
        // getInstance builds another.
        assertNotSame(activity.miluSDKManager, MaiySDKManager.getInstance(activity));
    }
}
