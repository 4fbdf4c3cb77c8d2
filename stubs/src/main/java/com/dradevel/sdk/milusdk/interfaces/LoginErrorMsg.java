// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
package com.dradevel.sdk.milusdk.interfaces;

public class LoginErrorMsg {
    public int code;
    public String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
