// Replacement of the AutoLayout library (com.zhy.autolayout): a RelativeLayout whose children's
// design px sizes are scaled to the screen once, before they are measured.
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zhy.autolayout.utils.AutoUtils;

public class AutoRelativeLayout extends RelativeLayout {
    public AutoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AutoUtils.autoChildren(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
