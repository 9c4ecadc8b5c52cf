package com.prirevio.ctdialog.dimen;

import android.content.Context;

/**
 * dp to px by the screen density, rounded to the nearest pixel.
 */
public class DensityUtil {

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
