package com.zalvovan.tas.expansion;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Stand-in for the expansion's helper (not to be had).
 */
public class TasExpansionHelper {

    /**
     * The display's real size in pixels, system bars included.
     */
    public static Point getPhysicalScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }
}
