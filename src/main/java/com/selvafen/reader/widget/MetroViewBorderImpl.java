/*
 * Keeps one border view over whichever focused view lies inside the attached parents. attachTo
 * hooks each parent's tree observer and attach state. Focus and touch-mode changes choose the
 * target through setTarget, while layout and scroll callbacks only call place to move the border.
 * The target is scaled up, and set back to 1 when it loses the border. place sizes the border to
 * the scaled target plus padding, in root coordinates. One root, one target and one border are
 * shared by all parents.
 */
package com.selvafen.reader.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A focus border: a view added last to the activity's content view and moved over the focused
 * view of any attached parent, reaching padding px beyond it; the focused view is scaled by scale.
 */
public class MetroViewBorderImpl implements IMetroViewBorder {
    private final View border;
    /**
     * Every attached parent, so focus moving from one of them to another is not taken as focus
     * leaving.
     */
    private final List<View> parents = new ArrayList<View>();
    /**
     * The content view the border was added to. It stays null until onAttach finds one, and place
     * hides the border until then.
     */
    private ViewGroup root;
    private View target;
    private float scale = 1f;
    private int padding;

    public MetroViewBorderImpl(Context context) {
        border = new View(context);
        border.setVisibility(View.INVISIBLE);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setBackgroundResource(int resId, int padding) {
        border.setBackgroundResource(resId);
        this.padding = padding;
        place();
    }

    public void setBackgroundColor(int color, int padding) {
        border.setBackgroundColor(color);
        this.padding = padding;
        place();
    }

    /**
     * Listeners go on the parent's current tree observer. onAttach runs at once, so a parent
     * already in a window gets the border added without waiting for an attach event.
     */
    public void attachTo(final View parent) {
        parents.add(parent);
        ViewTreeObserver o = parent.getViewTreeObserver();
        o.addOnGlobalFocusChangeListener((oldFocus, newFocus) -> onFocusChanged(parent, border, newFocus));
        o.addOnGlobalLayoutListener(() -> onLayout(parent, border));
        o.addOnTouchModeChangeListener(touch -> onTouchModeChanged(parent, border, touch));
        o.addOnScrollChangedListener(() -> onScrollChanged(parent, border));
        parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onAttach(parent, border);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                onDetach(parent, border);
            }
        });
        onAttach(parent, border);
    }

    /**
     * Walks up the parent chain; v itself counts, so a focused parent is inside itself.
     */
    private static boolean inside(View v, View parent) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent())
            if (p == parent) return true;
        return false;
    }

    /**
     * The old target is set back to scale 1 before the new one is scaled. place runs even when the
     * target is unchanged, to refresh the position.
     */
    private void setTarget(View v) {
        if (target != v) {
            if (target != null) {
                target.setScaleX(1f);
                target.setScaleY(1f);
            }
            target = v;
            if (v != null) {
                v.setScaleX(scale);
                v.setScaleY(scale);
            }
        }
        place();
    }

    private void place() {
        // Hidden when nothing inside is focused, when no root exists yet, or when the target has
        // left the window.
        if (target == null || root == null || !target.isAttachedToWindow()) {
            border.setVisibility(View.INVISIBLE);
            return;
        }
        // The target's unscaled size, moved into root coordinates.
        Rect r = new Rect(0, 0, target.getWidth(), target.getHeight());
        root.offsetDescendantRectToMyCoords(target, r);
        // Scaling about the centre grows each side by half the extra size. Example: a 200x100
        // target with scale 1.1 and padding 8 gives dx = 10 + 8 = 18 and dy = 5 + 8 = 13, so the
        // border is 236x126 and starts 18 px left of and 13 px above the target.
        int dx = Math.round(r.width() * (scale - 1) / 2) + padding, dy = Math.round(r.height() * (scale - 1) / 2) + padding;
        ViewGroup.LayoutParams lp = border.getLayoutParams();
        // Layout params change only when the size does, because setLayoutParams asks for a layout
        // whose global layout callback calls place again.
        if (lp.width != r.width() + 2 * dx || lp.height != r.height() + 2 * dy) {
            lp.width = r.width() + 2 * dx;
            lp.height = r.height() + 2 * dy;
            border.setLayoutParams(lp);
            // Set while the window lays out, the size waits for a pass that nothing asks for.
            if (border.isInLayout()) border.post(border::requestLayout);
        }
        // The border is moved by translation rather than by layout, relative to its laid-out
        // position in the root.
        border.setTranslationX(r.left - dx);
        border.setTranslationY(r.top - dy);
        border.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(View parent, View self) {
        // Adds the border once, to the content view of the parent's window, as the last child so
        // it draws over the others. Its 0x0 size waits for place.
        View content = parent.getRootView().findViewById(android.R.id.content);
        if (content instanceof ViewGroup && self.getParent() == null) {
            root = (ViewGroup) content;
            root.addView(self, new ViewGroup.LayoutParams(0, 0));
        }
    }

    @Override
    public void onDetach(View parent, View self) {
        // Only a target inside the detached parent is cleared, which restores its scale and hides
        // the border.
        if (target != null && inside(target, parent)) setTarget(null);
    }

    @Override
    public void onLayout(View parent, View self) {
        place();
    }

    @Override
    public void onFocusChanged(View parent, View self, View newFocus) {
        // Focus inside this parent takes the border. Focus inside another attached parent is left
        // to that parent's own listener, and focus anywhere else, or no focus, clears it.
        if (newFocus != null && inside(newFocus, parent)) {
            setTarget(newFocus);
            return;
        }
        for (View p : parents)
            if (newFocus != null && inside(newFocus, p)) return;
        setTarget(null);
    }

    @Override
    public void onTouchModeChanged(View parent, View self, boolean isInTouchMode) {
        // Rechecks the target against the window's current focus, whichever way touch mode
        // changed.
        onFocusChanged(parent, self, parent.getRootView().findFocus());
    }

    @Override
    public void onScrollChanged(View parent, View self) {
        place();
    }
}
