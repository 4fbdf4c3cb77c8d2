/*
 * Reads the Android release version and device model from Build on each call.
 */
package com.dradevel.asmilusdk;

import android.os.Build;

public class SystemUtil {

    // 系统版本号
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    // 手机型号
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
