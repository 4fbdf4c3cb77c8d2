// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
// Sign-in is a plain account dialog, billing always answers unpaid, reports are only logged.
package com.dradevel.sdk.milusdk.Manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.dradevel.sdk.milusdk.interfaces.LoginErrorMsg;
import com.dradevel.sdk.milusdk.interfaces.LogincallBack;
import com.dradevel.sdk.milusdk.interfaces.OnLoginListener;
import com.dradevel.sdk.milusdk.interfaces.OnPaymentListener;
import com.dradevel.sdk.milusdk.interfaces.OnReportedDataListener;
import com.dradevel.sdk.milusdk.interfaces.PaymentErrorMsg;
import com.dradevel.sdk.milusdk.interfaces.ReportedDataCallback;

public class MaiySDKManager {
    private static final String TAG = "MaiySDKManager";
    private static MaiySDKManager instance;

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized MaiySDKManager getInstance(Context context) {
        if (instance == null) {
            instance = new MaiySDKManager();
        }
        return instance;
    }

    public void showLogin(Context context, final OnLoginListener listener) {
        final EditText account = new EditText(context);
        account.setHint("账号");
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("登录")
                .setView(account)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String name = account.getText().toString().trim();
                        if (name.isEmpty()) {
                            listener.loginError(new LoginErrorMsg(-1, "账号不能为空"));
                            return;
                        }
                        LogincallBack callBack = new LogincallBack();
                        callBack.altUsername = name;
                        callBack.logintime = System.currentTimeMillis() / 1000;
                        listener.loginSuccess(callBack);
                    }
                })
                .show();
    }

    // The SDK's floating button is not rebuilt.
    public void showFloatView(Activity activity) {
    }

    public void showPay(Activity activity, String roleId, final String money, String serverId, String productName,
                        String productDesc, String orderId, final OnPaymentListener listener) {
        Log.i(TAG, "pay " + orderId + ": " + money + " for role " + roleId + " on server " + serverId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.paymentError(new PaymentErrorMsg(-1, "支付服务不可用, 未支付", money));
            }
        });
    }

    public void setRoleDates(String roleId, String roleName, String roleLevel, String zoneId, String zoneName,
                             OnReportedDataListener listener) {
        setRoleDate(roleId, roleName, roleLevel, zoneId, zoneName);
        listener.reporteSuccess(new ReportedDataCallback("上报成功: " + roleName + " (" + roleId + ")"));
    }

    public void setRoleDate(String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
        Log.i(TAG, "role " + roleId + " " + roleName + " level " + roleLevel + " in " + zoneId + " " + zoneName);
    }

    public void recycle() {
        instance = null;
    }
}
