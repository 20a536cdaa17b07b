/*
 * Stores application settings in the same preferences file the reader uses, with one setter per
 * key. Each setter opens a fresh editor, puts its value and applies it, so no state carries
 * between calls and setters may run in any order. resetToDefaults writes every key except
 * first_run in one batch, using the defaults the reader falls back to.
 */
package devo.wna.hb.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

import devo.wna.hb.R;

/**
 * Contains helper methods to change application's settings.
 *
 */
public class SettingsWriter extends PrefsBase {
    // Editor used by the last write.
    private SharedPreferences.Editor editor;

    public SettingsWriter(Context ctx) {
        super(ctx);
    }

    /**
     * Writes the default values of all settings except the first run flag.
     */
    public void resetToDefaults() {
        // All twelve puts share this one editor, so the reset reaches the file in a single apply.
        editor = prefs.edit();

        editor.putBoolean("isRTL", false);
        editor.putBoolean("isMoreShown", false);
        editor.putBoolean("reversed", false);
        editor.putBoolean("LongClickHome", true);
        editor.putInt("alpha", 0);
        editor.putInt("height", LayoutParams.WRAP_CONTENT);
        editor.putInt("width", LayoutParams.MATCH_PARENT);
        editor.putInt("gravity", Gravity.BOTTOM);
        editor.putInt("linearBackground", android.R.color.black);
        editor.putInt("back", R.drawable.back1);
        editor.putInt("home", R.drawable.home1);
        editor.putInt("recent", R.drawable.recent1);

        // apply updates the in-memory values at once and writes to disk in the background, so a
        // reader made right after sees the new values.
        editor.apply();
    }

    public void setFirstRun(boolean isFirstRun) {
        editor = prefs.edit();
        editor.putBoolean("first_run", isFirstRun);
        editor.apply();
    }

    public void setAlpha(int alpha) {
        editor = prefs.edit();
        editor.putInt("alpha", alpha);
        editor.apply();
    }

    public void setLinearBackground(int background) {
        editor = prefs.edit();
        editor.putInt("linearBackground", background);
        editor.apply();
    }

    public void setGravity(int gravity) {
        editor = prefs.edit();
        editor.putInt("gravity", gravity);
        editor.apply();
    }

    public void setHeight(int height) {
        // Values below 10 fall back to wrap content.
        int h = height;
        // For example, setHeight(5) stores WRAP_CONTENT while setHeight(120) stores 120;
        // MATCH_PARENT (-1) is also below 10, so it is stored as WRAP_CONTENT.
        if (height < 10)
            h = LayoutParams.WRAP_CONTENT;

        editor = prefs.edit();
        editor.putInt("height", h);
        editor.apply();
    }

    public void setLongClickHome(boolean useLongClick) {
        editor = prefs.edit();
        editor.putBoolean("LongClickHome", useLongClick);
        editor.apply();
    }

    /**
     * The array needs at least three entries; a shorter one throws before apply, so nothing is
     * saved.
     */
    public void setIcons(int[] icons) {
        editor = prefs.edit();
        editor.putInt("back", icons[0]);
        editor.putInt("home", icons[1]);
        editor.putInt("recent", icons[2]);
        editor.apply();
    }

    public void setMoreShown(boolean more) {
        editor = prefs.edit();
        editor.putBoolean("isMoreShown", more);
        editor.apply();
    }

    public void setRTL(boolean rtl) {
        editor = prefs.edit();
        editor.putBoolean("isRTL", rtl);
        editor.apply();
    }

    public void setReversed(boolean reversed) {
        editor = prefs.edit();
        editor.putBoolean("reversed", reversed);
        editor.apply();
    }

    public void setWidth(int width) {
        // Values below 10 fall back to match parent.
        int w = width;
        // For example, setWidth(0) stores MATCH_PARENT, and WRAP_CONTENT (-2) passed here is also
        // stored as MATCH_PARENT.
        if (width < 10)
            w = LayoutParams.MATCH_PARENT;

        editor = prefs.edit();
        editor.putInt("width", w);
        editor.apply();
    }
}
