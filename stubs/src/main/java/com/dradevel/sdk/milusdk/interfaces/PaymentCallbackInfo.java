// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
package com.dradevel.sdk.milusdk.interfaces;

public class PaymentCallbackInfo {
    public String money;
    public String msg;
}
