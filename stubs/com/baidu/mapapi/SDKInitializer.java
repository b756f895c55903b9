// Stand-in for the Baidu map SDK (not available here): initialising needs no key or network.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
