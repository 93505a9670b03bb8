/*
 * Logs under the tag NativeSdk only while ENABLE_LOG is true, and builds prefixed names from a
 * dash-free random UUID.
 */
package com.seldalia.nativesdk.lib;

import android.util.Log;

import java.util.UUID;

public class Util {
    public static boolean ENABLE_LOG = false;

    public static void log(String msg) {
        if (ENABLE_LOG) {
            Log.d("NativeSdk", msg);
        }
    }

    public static String randomName(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
