// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
package com.dradevel.sdk.milusdk.interfaces;

public class PaymentErrorMsg {
    public int code;
    public String msg;
    public String money;

    public PaymentErrorMsg(int code, String msg, String money) {
        this.code = code;
        this.msg = msg;
        this.money = money;
    }
}
