/*
 * Builds the Context a view should inflate with. It reads an overlay style id from the view's
 * attributes and style defaults. When that id is non-zero and the context is not a d whose c()
 * equals it, the context is wrapped in a new d with that id. A second id, taken from android:theme
 * or else from the second attribute in that lookup, is then forced onto the wrapped theme. In
 * every other case the input context comes back unchanged.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.o.d;

import c.a.b.b.b_2;

public class a {

    private static final int[] a =
            new int[] {android.R.attr.theme, b_2.D};
    private static final int[] b = new int[] {b_2.t};

    private static int a(Context context, AttributeSet attrs) {
        // Obtain the ThemeOverlay style value, preferring android:theme
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int themeOverlayId = array.getResourceId(0, 0);
        int contextThemeOverlayId = array.getResourceId(1, 0);
        array.recycle();
        // Example: with android:theme absent (0) and the second attribute set, the second id is
        // returned; with both absent the result is 0, so nothing is applied.
        return themeOverlayId == 0 ? contextThemeOverlayId : themeOverlayId;
    }

    private static int b(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array =
                context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
        int overlayId = array.getResourceId(0, 0);
        array.recycle();
        return overlayId;
    }

    public static Context c(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // 1. Obtain the overlay style value
        int overlayId = b(context, attrs, defStyleAttr, defStyleRes);

        // 2. Skip wrapping if the Context is already wrapped with this overlay
        boolean contextAlreadyWrapped = context instanceof d && ((d) context).c() == overlayId;

        // 3. If there's a custom overlay style, wrap the Context
        if (overlayId != 0 && !contextAlreadyWrapped) {
            Context wrapped = new d(context, overlayId);
            int themeOverlayId = a(context, attrs);
            if (themeOverlayId != 0) {
                wrapped.getTheme().applyStyle(themeOverlayId, true);
            }
            return wrapped;
        }
        return context;
    }
}
