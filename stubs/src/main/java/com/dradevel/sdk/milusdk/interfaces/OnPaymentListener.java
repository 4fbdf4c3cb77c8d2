// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
package com.dradevel.sdk.milusdk.interfaces;

public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo);

    void paymentError(PaymentErrorMsg paymentErrorMsg);

    void paymentClose();
}
