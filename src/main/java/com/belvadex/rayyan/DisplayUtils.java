/*
 * Reads the screen size and orientation from the context's resources for ColumnGridLayoutManager.
 */
package com.belvadex.rayyan;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {}

    /**
     * The screen's width in pixels as it stands in portrait: the smaller of its two sides.
     */
    public static int getScreenWidthPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 by 1920 screen gives 1080 in both orientations, since the sides swap
        // on rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True in landscape, where the grid is wider than the portrait width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        // Any other orientation, including an undefined one, gives false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
