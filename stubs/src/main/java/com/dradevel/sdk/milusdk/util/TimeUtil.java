// Stand-in for the login/pay/report SDK, which is not rebuilt here: just what SDKActivity calls.
package com.dradevel.sdk.milusdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    // 当天日期, 如 20261217
    public static String getCurrentDay() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
