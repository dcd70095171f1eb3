/*
 * Scales by the display density factor taken from the context's resources.
 */
package com.valterix.tools;

import android.content.Context;

/**
 * dp to px conversion.
 */
public class DensityUtil {

    /**
     * dpValue in pixels, rounded: 10 dp at density 3.0 gives 30.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values: 1 dp at density 2.75 gives 3.25,
        // which becomes 3.
        return (int) (dpValue * scale + 0.5f);
    }
}
