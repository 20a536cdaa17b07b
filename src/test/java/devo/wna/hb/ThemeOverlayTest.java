/*
 * Robolectric tests that feed a.c a context plus an AttributeSet built by attrs, then check the
 * returned context. Each test looks at the context's type, the theme resource id it reports
 * through d.c(), and the foreground colour its theme resolves through foreground. Together they
 * cover a named overlay, a theme attribute set beside it, a missing overlay, and a context that is
 * already wrapped.
 */
package devo.wna.hb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.android.material.theme.a.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import b.a.o.d;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayTest {
    private static final String DARK = "@style/ThemeOverlay.AppCompat.Dark";
    private static final String LIGHT = "@style/ThemeOverlay.AppCompat.Light";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Either string may be null to leave its attribute out; themeAttr is only read when theme is
     * non-null, so callers pass 0 there.
     */
    private static AttributeSet attrs(String overlay, int themeAttr, String theme) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (overlay != null)
            builder.addAttribute(R.attr.materialThemeOverlay, overlay);
        if (theme != null)
            builder.addAttribute(themeAttr, theme);
        return builder.build();
    }

    /**
     * resolveRefs is true so a colour reference is followed, leaving the packed ARGB value in
     * data.
     */
    private static int foreground(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, value, true);
        return value.data;
    }

    @Test
    public void wrapsTheContextInTheNamedOverlay() {
        Context wrapped = a.c(context, attrs(DARK, 0, null), 0, 0);
        assertTrue(wrapped instanceof d);
        assertEquals(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark, ((d) wrapped).c());
        // The dark overlay is expected to give opaque white, 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, foreground(wrapped));
    }

    @Test
    public void themeAttributeIsAppliedOverTheOverlay() {
        // Runs once for the framework android:theme id and once for the app's own theme id.
        for (int themeAttr : new int[]{android.R.attr.theme, R.attr.theme}) {
            Context wrapped = a.c(context, attrs(DARK, themeAttr, LIGHT), 0, 0);
            assertEquals(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark, ((d) wrapped).c());
            // The wrapper still reports the dark overlay, yet the foreground must be opaque black,
            // so the light theme has to take effect over it.
            assertEquals(0xFF000000, foreground(wrapped));
        }
    }

    @Test
    public void returnsTheContextWhenNoOverlayIsNamedOrItIsAlreadyWrapped() {
        // With no overlay named, the very same context is expected back, even though a theme
        // attribute is present.
        assertSame(context, a.c(context, attrs(null, android.R.attr.theme, LIGHT), 0, 0));
        Context dark = a.c(context, attrs(DARK, 0, null), 0, 0);
        // Naming the same overlay on an already wrapped context must return it unchanged, while a
        // different overlay must give a new wrapper.
        assertSame(dark, a.c(dark, attrs(DARK, 0, null), 0, 0));
        Context light = a.c(dark, attrs(LIGHT, 0, null), 0, 0);
        assertNotSame(dark, light);
        assertEquals(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light, ((d) light).c());
    }
}
