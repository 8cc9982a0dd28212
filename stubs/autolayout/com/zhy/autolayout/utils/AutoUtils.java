// Replacement of the AutoLayout library (com.zhy.autolayout): scales px sizes given for the design
// screen to the real screen.
package com.zhy.autolayout.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AutoUtils {
    private static final Set<View> SCALED = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * Scales the view's own layout size, margins, padding and, for a TextView, text size: widths and
     * horizontal values by screen/design width, the rest by the height ratio. Runs once per view,
     * and only once the view has layout params.
     */
    public static void autoSize(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null || !SCALED.add(view)) {
            return;
        }
        AutoLayoutConifg c = AutoLayoutConifg.getInstance();
        c.init(view.getContext());
        float sx = (float) c.getScreenWidth() / c.getDesignWidth();
        float sy = (float) c.getScreenHeight() / c.getDesignHeight();
        if (lp.width > 0) {
            lp.width = scale(lp.width, sx);
        }
        if (lp.height > 0) {
            lp.height = scale(lp.height, sy);
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            m.leftMargin = scale(m.leftMargin, sx);
            m.rightMargin = scale(m.rightMargin, sx);
            m.topMargin = scale(m.topMargin, sy);
            m.bottomMargin = scale(m.bottomMargin, sy);
        }
        view.setPadding(scale(view.getPaddingLeft(), sx), scale(view.getPaddingTop(), sy),
                scale(view.getPaddingRight(), sx), scale(view.getPaddingBottom(), sy));
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * sy);
        }
    }

    /** Scales each child of an Auto layout that is not yet scaled; called before measuring. */
    public static void autoChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            autoSize(group.getChildAt(i));
        }
    }

    private static int scale(int px, float ratio) {
        return Math.round(px * ratio);
    }
}
