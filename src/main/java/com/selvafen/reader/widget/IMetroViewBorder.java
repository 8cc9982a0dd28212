/*
 * Callbacks that a border decoration receives about its host view's lifecycle, layout, focus,
 * touch mode and scrolling, each given parent and self.
 */
package com.selvafen.reader.widget;

import android.view.View;

public interface IMetroViewBorder {
    public void onAttach(View parent, View self);

    public void onDetach(View parent, View self);

    public void onLayout(View parent, View self);

    public void onFocusChanged(View parent, View self, View newFocus);

    public void onTouchModeChanged(View parent, View self, boolean isInTouchMode);
    
    public void onScrollChanged(View parent, View self);
}
