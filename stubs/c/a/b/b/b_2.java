// Stand-in: the attribute ids that com.google.android.material.theme.a.a reads, pointing at the app's R.
package c.a.b.b;

import devo.wna.hb.R;

public final class b_2 {
    // The theme attribute beside android:theme (appcompat's app:theme).
    public static final int D = R.attr.theme;
    public static final int t = R.attr.materialThemeOverlay;
}
