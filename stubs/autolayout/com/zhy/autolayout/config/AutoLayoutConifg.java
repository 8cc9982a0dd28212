// Replacement of the AutoLayout library (com.zhy.autolayout): the design size and the screen size
// that layout sizes are scaled between.
package com.zhy.autolayout.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AutoLayoutConifg {
    private static final AutoLayoutConifg INSTANCE = new AutoLayoutConifg();
    private boolean useDeviceSize;
    private int designWidth, designHeight, screenWidth, screenHeight;

    public static AutoLayoutConifg getInstance() {
        return INSTANCE;
    }

    /** Takes the screen size from the whole display instead of the window area. */
    public void useDeviceSize() {
        useDeviceSize = true;
    }

    /** Reads the design size from the manifest meta-data once, and the current screen size. */
    public void init(Context context) {
        if (designWidth == 0) {
            try {
                Bundle md = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                designWidth = Integer.parseInt(String.valueOf(md.get("design_width")));
                designHeight = Integer.parseInt(String.valueOf(md.get("design_height")));
            } catch (Exception e) {
                throw new IllegalStateException("design_width/design_height meta-data missing", e);
            }
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (useDeviceSize) {
            dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        }
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public int getDesignWidth() {
        return designWidth;
    }

    public int getDesignHeight() {
        return designHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
