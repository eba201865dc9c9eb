// Stand-in for Flubber (com.appolica:flubber) com.appolica.flubber.utils.DimensionUtils.
package com.appolica.flubber.utils;

import android.content.res.Resources;

public class DimensionUtils {
    public static float dp2px(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
