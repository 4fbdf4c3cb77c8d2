// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
package com.dradevel.sdk.milusdk.interfaces;

public class ReportedDataCallback {
    public String message;

    public ReportedDataCallback(String message) {
        this.message = message;
    }
}
