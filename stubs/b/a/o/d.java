// Stand-in: the context theme wrapper that com.google.android.material.theme.a.a creates. It hands on
// to appcompat's ContextThemeWrapper; c() is the theme resource id that it wraps.
package b.a.o;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

public class d extends ContextThemeWrapper {

    public d(Context context, int themeResId) {
        super(context, themeResId);
    }

    public int c() {
        return getThemeResId();
    }
}
