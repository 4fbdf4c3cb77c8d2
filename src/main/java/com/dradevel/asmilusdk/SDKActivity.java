/*
 * Hosts a web game inside a WebView and ties it to MaiySDKManager login, payment and role
 * reporting. onCreate initializes the SDK, builds the views and the JavaScript bridge, then shows
 * the SDK login after 1.5 s. A successful login stores the username, and loadGame builds a signed
 * query string. initGameEngine loads the play URL and stores a signed login URL, which
 * onPageFinished passes to the page's checkanLogin function. Page script calls back through the
 * "android" bridge to pay, report role data, log out or finish login. The role fields saved by
 * upload are later read by pay, so a payment uses whatever the last upload stored.
 */
package com.dradevel.asmilusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevel.sdk.milusdk.Manager.MaiySDKManager;
import com.dradevel.sdk.milusdk.interfaces.LoginErrorMsg;
import com.dradevel.sdk.milusdk.interfaces.LogincallBack;
import com.dradevel.sdk.milusdk.interfaces.OnLoginListener;
import com.dradevel.sdk.milusdk.interfaces.OnPaymentListener;
import com.dradevel.sdk.milusdk.interfaces.OnReportedDataListener;
import com.dradevel.sdk.milusdk.interfaces.PaymentCallbackInfo;
import com.dradevel.sdk.milusdk.interfaces.PaymentErrorMsg;
import com.dradevel.sdk.milusdk.interfaces.ReporteErrorMsg;
import com.dradevel.sdk.milusdk.interfaces.ReportedDataCallback;
import com.dradevel.sdk.milusdk.util.TimeUtil;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class SDKActivity extends Activity implements View.OnClickListener{
    private static String TAG = "MainActivity";

    private WebView webView;
    private String username;
    private ImageView gameBgImageView;
    /**
     * Refers to this activity, so the anonymous SDK listeners can pass it where an Activity is
     * needed.
     */
    private Activity activity = this;

    /**
     * Null until initGameEngine runs; evaluateJS turns a null argument into the literal text null
     * inside the quotes, so a page finishing earlier gets checkanLogin('null').
     */
    private String login_url;  // 获取登录状态的 url
    /**
     * These role fields are filled by sdk_upload and read by sdk_pay (cproleid and srvid), so they
     * stay null until the page has reported role data at least once.
     */
    private String srvid;
    private String srvidname;
    private String rolename;
    private String cproleid;
    private String rolelevel;

    Context context;
    /**
     * SDK核心管理类
     */
    MaiySDKManager miluSDKManager;
    /**
     * The four TextViews act as test buttons, and onClick tells them apart by comparing view ids.
     */
    TextView denglu;
    TextView zhifu;
    TextView shangbao;
    TextView shangbaos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name, and getIdentifier returns 0 when no resource has that
        // name.
        setContentView(getResId("my_activity_main", "layout"));
        context = this;

        // init has to run before getInstance, which returns the manager used by every later SDK
        // call.
        MaiySDKManager.init(this);
        miluSDKManager = MaiySDKManager.getInstance(this);

        initView();

        startLogin();  //登录
    }

    // Initialize some view
    private void initView() {
        denglu = findViewById(R.id.denglu);
        zhifu = findViewById(R.id.zhifu);
        shangbao = findViewById(R.id.shangbao);
        shangbaos = findViewById(R.id.shangbaos);
        denglu.setOnClickListener(this);
        zhifu.setOnClickListener(this);
        shangbao.setOnClickListener(this);
        shangbaos.setOnClickListener(this);

        gameBgImageView = findViewById(R.id.gameBg);

        // The orientation string must parse as an int, or NumberFormatException ends onCreate; 0
        // selects migu_shu and any other number selects migu_heng.
        if(Integer.parseInt(getString(R.string.zy_app_orientation)) == 0) {
            gameBgImageView.setImageResource(R.drawable.migu_shu);
        } else {
            gameBgImageView.setImageResource(R.drawable.migu_heng);
        }

        // Init webview
        webView = findViewById(R.id.root_web_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // The client is installed before any load, so onPageFinished also fires for the first
        // page.
        configWebViewClient(webView);

        // webview 基础配置
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // 适配 5.0 及以上版本的 https 和 http 混合问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The object is exposed to page script as window.android. Its methods run on a WebView
        // background thread, not the UI thread, which is why the dialogs below are posted with
        // runOnUiThread.
        webView.addJavascriptInterface(new Object() {
            // 支付
            @JavascriptInterface
            public void pay(String data) {
                sdk_pay(data);
            }

            // 数据上报
            @JavascriptInterface
            public void upload(String data) {
                sdk_upload(data);
            }

            // 退出游戏
            @JavascriptInterface
            public void logout() {
                Log.w(TAG, "logout--------------->");

                // The dialog cannot be cancelled, so its only way out is the button that ends the
                // process.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                new AlertDialog.Builder(SDKActivity.this)
                        .setCancelable(false)
                        .setTitle("温馨提示")
                        .setMessage("您的账号在其他设备上登录,点击确定退出游戏")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                                System.exit(0);
                            }
                        })
                        .show();
                    }
                });

            }

            // 统一平台云游戏账号登录的时候是 checkanLoginCallback
            @JavascriptInterface
            public void checkanLoginCallback(String data) {
                Log.w(TAG, "------checkanLoginCallback--------->" + data);
                g2bLoginGame(data);
            }

        }, "android");
    }

    private void startLogin() {
        // The Handler is bound to the main looper, so sdkLogin runs on the UI thread after the
        // 1500 ms delay.
        Handler h = new Handler(getMainLooper());
        // 延时1.5s后执行
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                sdkLogin();
            }
        }, 1500);
    }

    // 登录成功初始化游戏
    private void loadGame() {

        // The user_id comes from the SDK login, and sign() appends
        // "&time=...&device_id=...&sdk_sign=...&system_version=...&phone_model=...".
        String url = getString(R.string.zy_app_url) + "?user_id=" + username + sign();

        // The log calls sign() a second time, so the logged suffix carries its own timestamp and
        // signature, not the ones that were used.
        Log.e("GTA", "url-->" + url + sign());
        // This url is not loaded as is; initGameEngine only mines its parameters to build the
        // signed login_url.
        initGameEngine(webView, url);

        gameBgImageView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirm dialog and returns true to consume the key; every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle("退出")
                    .setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first result is checked, and an empty grantResults array would throw
        // ArrayIndexOutOfBoundsException here.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            System.exit(0);
            finish();
        }
    }

    public int getResId(String variableName, String resourcesName) {
        return getResources().getIdentifier(variableName, resourcesName, getPackageName());
    }

    @Override
    public void onClick(View view) {
        // Each button is matched by id in turn; a click from any other view falls through and does
        // nothing.
        if (view.getId() == denglu.getId()) {

            miluSDKManager.showLogin(context, new OnLoginListener() {
                @Override
                public void loginSuccess(LogincallBack loginCallBackInfo) {

                    miluSDKManager.showFloatView(SDKActivity.this);

                    // 登陆成功 账号信息 : loginCallBackInfo.altUsername 账号 登陆时间: loginCallBackInfo.logintime 校验值 : loginCallBackInfo.sign
                    Log.e("xxxxx","登陆成功进入游戏回传参数: altUsername===" + loginCallBackInfo.altUsername +"     logintime====" + loginCallBackInfo.logintime + "     sign" + loginCallBackInfo.sign );
                }
                @Override
                public void loginError(LoginErrorMsg loginErrorMsg) {
                }
            });
        } else if (view.getId() == zhifu.getId()) {

            // Fixed demo values are passed in the same positions sdk_pay uses: role id, amount,
            // server id, two subject strings, and the current day from TimeUtil in the order-id
            // slot.
            miluSDKManager.showPay(this, "roleid","18", "1","魔神","金币", TimeUtil.getCurrentDay(),new OnPaymentListener() {
                @Override
                public void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo) {
                    //充值成功 paymentCallbackInfo.money 充值的金额 paymentCallbackInfo.msg  提示消息
                    Toast.makeText(getApplication(),"充值金额数："+paymentCallbackInfo.money+" 消息提示："+paymentCallbackInfo.msg,Toast.LENGTH_LONG).show();
                }
                @Override
                public void paymentError(PaymentErrorMsg paymentErrorMsg) {
                    //充值失败 paymentErrorMsg.code 错误码  paymentErrorMsg.msg 错误信息  paymentErrorMsg.money 预充值的金额
                    Toast.makeText(getApplication(),"充值失败：code:"+paymentErrorMsg.code+"  ErrorMsg:"+paymentErrorMsg.msg+"  预充值的金额："+paymentErrorMsg.money,Toast.LENGTH_LONG).show();
                }
                @Override
                public void paymentClose() {
                    // 关闭支付页面
                    Toast.makeText(getApplication(),"关闭支付页面",Toast.LENGTH_LONG).show();
                }
            });
        } else if (view.getId() == shangbao.getId()) {

            // The argument order matches sdk_upload: role id 9527, role name, level 999, server id
            // "1区" and server name.
            miluSDKManager.setRoleDates("9527","小书童","999", "1区","华府",new OnReportedDataListener() {
                @Override
                public void reporteSuccess(ReportedDataCallback reportedDataCallback) {
                    // 上报成功 reportedDataCallback.message 上报message
                    Toast.makeText(getApplication(),reportedDataCallback.message,Toast.LENGTH_SHORT).show();
                }
                @Override
                public void reporteError(ReporteErrorMsg reporteErrorMsg) {
                    // 上报失败 reporteErrorMsg.message 上报message
                    Toast.makeText(getApplication(),reporteErrorMsg.message,Toast.LENGTH_SHORT).show();
                }
            });
        } else if (view.getId() == shangbaos.getId()) {
            //不要等待服务器回调
            miluSDKManager.setRoleDate("9527","小书童","999", "1区","华府");

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        miluSDKManager.recycle();
    }

    private void initSdk() {
    }

    private void sdkLogin() {
        // loginError is empty, so a failed login leaves the background image up with no game
        // loaded, and nothing retries.
        miluSDKManager.showLogin(activity, new OnLoginListener() {
            @Override
            public void loginSuccess(LogincallBack logincallBack) {

                // altUsername becomes the user_id parameter that loadGame puts into the game URL.
                username = logincallBack.altUsername;

                miluSDKManager.showFloatView(activity);
                //登陆成功就加载游戏
                loadGame();
            }

            @Override
            public void loginError(LoginErrorMsg error) {
            }
        });
    }

    private void sdkLogout() {
    }

    // 获取签名
    private String sign() {
        String model = "";
        String device_id = "";
        // oneline_time is parsed with the pattern yyyyMMdd below; if parsing fails, device_id
        // stays "" and the signature is still computed.
        String oneline_time = getString(R.string.oneline_time);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        Date nowDate = new Date();

        try {
            // 如果当前还没到上线时间，device_id 为 ""
            Date endDate = simpleDateFormat.parse(oneline_time);
            long endTime = endDate.getTime();
            long nowTime = nowDate.getTime();

            // Before the parsed date the device id is sent empty; from that date on it is the
            // device's ANDROID_ID.
            if (nowTime < endTime) {
                Log.e("WZWSSnb", "");
                device_id = "";
            } else {
                device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                Log.e("WZWSS", device_id);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The timestamp is in whole seconds, and the same value goes into both the digest and the
        // time parameter.
        String timestamp = System.currentTimeMillis() / 1000 + "";

        String sign_base = getString(R.string.sign_key);
        String sign = "";

        try {
            // The digest input is the sign key, the device id and the timestamp joined with no
            // separators; with an empty device id it is just the key followed by the timestamp. If
            // the algorithm is unavailable, sign stays "".
            sign = Md5.getMD5(sign_base + device_id + timestamp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String systemVersion = SystemUtil.getSystemVersion();

        model = SystemUtil.getSystemModel();
        model = model !=null?model:"";
        System.out.println("model---" + model);
        // The result starts with "&" so it can follow user_id directly. Values are not URL-encoded
        // here; signParams encodes them later.
        return "&time=" + timestamp + "&device_id=" + device_id + "&sdk_sign=" + sign + "&system_version=" + systemVersion
                + "&phone_model=" + model;
    }

    private void configWebViewClient(WebView webView) {
        // onPageFinished runs for every page that finishes, so checkanLogin is called again after
        // each navigation, not only the first load.
        webView.setWebViewClient(new WebViewClient() {

            // 页面加载完成后调用 js 里面的方法
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("----加载完毕");
                //检测用户是否登录
               evaluateJS("checkanLogin", login_url);
            }
        });
    }

    // 传参数拼接 签名
    private String signParams(String params) {
        String signKey = getString(R.string.sign_key);

        // Everything up to and including the first "?" is dropped. With no "?", indexOf gives -1,
        // so the whole string is kept.
        String paramRep = params.substring(params.indexOf("?") + 1);

        String[] paramRepArr = paramRep.split("&");

        Map<String, String> sortMap = new TreeMap<String, String>();

        List<String> paramsList = new ArrayList<String>();


        for (int i = 0; i < paramRepArr.length ; i++) {
            String param = paramRepArr[i];
            // A value that contains "=" keeps only its part before the second "=", and a bare key
            // gets an empty value.
            String[] keyValue = param.split("=");

            System.out.println(keyValue);

            // The sdk_sign produced by sign() is dropped here, so the new signature never covers
            // itself and is replaced below.
            if (!keyValue[0].equals("sdk_sign")){
                String key = keyValue[0];
                String value = keyValue.length > 1 ? keyValue[1] : "";

                // The TreeMap orders keys alphabetically. A duplicate key keeps its last value in
                // sortMap, while paramsList keeps both entries.
                sortMap.put(key, value);

                // paramsList keeps the original order and encoded values for the returned query,
                // while the digest below uses the raw values.
                paramsList.add(key + "=" + URLEncoder.encode(value));

                Log.e("GTA", keyValue[0]);
            }
        }

        Set<String> keySet = sortMap.keySet();

        Iterator<String> iterator = keySet.iterator();

        List<String> sortedParamsList = new ArrayList<String>();

        while (iterator.hasNext()) {
            String key = iterator.next();

            String value = sortMap.get(key);

            // The pairs are joined with no separator and the sign key is appended; for example,
            // user_id=u&time=5 gives "time=5user_id=u" followed by the key.
            sortedParamsList.add(key + "=" + value);
        }

        String device_sort_info = TextUtils.join("", sortedParamsList) + signKey;

        // 只打印排序后的参数，不打印签名密钥
        System.out.println("device_sort_info--->" + TextUtils.join("", sortedParamsList));

        String sign = "";

        try {
            sign = Md5.getMD5(device_sort_info);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The fresh signature is appended last, after the re-encoded original parameters.
        paramsList.add("sdk_sign=" + sign);

        return TextUtils.join("&", paramsList);
    }

    private void initGameEngine(WebView webView, String gameUrl) {

        // The page actually loaded is the bare zy_app_url; gameUrl only supplies the parameters
        // for login_url.
        String play_url = getString(R.string.zy_app_url);
        // replace swaps every "/play" for "/login"; if the URL has no "/play", login_url starts
        // out equal to the play URL.
        login_url = play_url.replace("/play", "/login");
        Log.w("play_url", play_url);
        // game loading end
        gameBgImageView.setVisibility(View.GONE);
        webView.loadUrl(play_url);
        // The result looks like
        // <base>/login?user_id=u&time=...&device_id=...&system_version=...&phone_model=...&sdk_sign=...,
        // and it is later sent to checkanLogin.
        login_url = login_url + "?" +  signParams(gameUrl);
        System.out.println("login_url--->" + login_url);
    }

    // 支付
    private void sdk_pay(String dataStr) {
        try {
            JSONObject jsonObject = new JSONObject(dataStr);
            // Only c == 0 starts a payment; any other code is ignored with no message.
            int code = jsonObject.getInt("c");
            if (code == 0) {
                JSONObject d = jsonObject.getJSONObject("d");
                int amount = d.getInt("amount");
                // Integer division truncates, so an amount of 650 gives 6, and anything below 100
                // gives 0.
                int money = amount / 100; // 点数

                String orderId = d.getString("orderId");

                JSONObject data = d.getJSONObject("data");
                String subject = data.getString("subject");

                // cproleid and srvid come from the most recent upload and are null if none has
                // arrived yet.
                miluSDKManager.showPay(activity, cproleid, String.valueOf(money),srvid,subject,subject, orderId,new OnPaymentListener() {
                    @Override
                    public void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo) {
                        //充值成功 paymentCallbackInfo.money 充值的金额 paymentCallbackInfo.msg  提示消息
                        Toast.makeText(getApplication(),"充值金额数："+paymentCallbackInfo.money+" 消息提示："+paymentCallbackInfo.msg,Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void paymentError(PaymentErrorMsg paymentErrorMsg) {
                        //充值失败 paymentErrorMsg.code 错误码  paymentErrorMsg.msg 错误信息  paymentErrorMsg.money 预充值的金额
                        Toast.makeText(getApplication(),"充值失败：code:"+paymentErrorMsg.code+"  ErrorMsg:"+paymentErrorMsg.msg+"  预充值的金额："+paymentErrorMsg.money,Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void paymentClose() {
                        // 关闭支付页面
                        Toast.makeText(getApplication(),"关闭支付页面",Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 数据上报
    private void sdk_upload(String data) {
        Log.w(TAG, "upload-->" + data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            // Upload payloads carry their fields under "data", while pay and login results use
            // "d".
            JSONObject d = jsonObject.getJSONObject("data");

            String action = d.getString("action");

            srvid = d.getString("srvid");
            srvidname = d.getString("srvidname");
            rolename = d.getString("rolename");
            cproleid = d.getString("cproleid");
            rolelevel = d.getString("rolelevel");
            // The fields are assigned on the bridge thread but read when the runnable runs, so an
            // upload arriving in between makes it report the newer values.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    miluSDKManager.setRoleDates(cproleid,rolename,rolelevel, srvid,srvidname,new OnReportedDataListener() {
                        @Override
                        public void reporteSuccess(ReportedDataCallback reportedDataCallback) {
                        }
                        @Override
                        public void reporteError(ReporteErrorMsg reporteErrorMsg) {
                        }
                    });
                }
            });

            switch (action) {
                case "create_role":
                    break;
                case "enterGame":
                    break;
                case "level_up":
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    // 统一平台登录服务端的回调
    private void g2bLoginGame(String data){
        try {
            JSONObject jsonObject = new JSONObject(data);
            // c == 0 sends the openId back to the page; any other code shows the server message
            // "m" in a dialog.
            int code = jsonObject.getInt("c");

            if (code == 0) {
                JSONObject dataObject = jsonObject.getJSONObject("d");

                String openId = dataObject.getString("openId");

                // 将 /play 替换为 /game 后拼上 openId，openId 是后台返回的
                String trueUrl = getString(R.string.zy_app_url).replace("/play", "/game") + "?openId=" + openId;

                JSONObject sendDataJsonObj = new JSONObject();

                sendDataJsonObj.put("url",trueUrl);
                sendDataJsonObj.put("data",openId);
                // The object is serialized and passed to the page's g2bLogin as a single string
                // argument.
                sendDataJsonObj.put("platform","wd");

                evaluateJS("g2bLogin", sendDataJsonObj.toString());

            } else {
                final String message = jsonObject.getString("m");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                new AlertDialog.Builder(SDKActivity.this)
                        .setTitle("温馨提示")
                        .setMessage(message)
                        .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        })
                        .show();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ui 主线程里面跑
    public void evaluateJS(final String js, final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 转义反斜杠和单引号，避免参数跳出 js 字符串
                String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'");
                String js_str = "javascript:" + js + "('" + safeData + "');";
                // Below KitKat nothing is evaluated at all; the script is only run through
                // evaluateJavascript.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    System.out.println("js_str--->" + js_str);
                    webView.evaluateJavascript(js_str, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("value---" + value);
                        }
                    });
                }
            }
        });
    }
}
