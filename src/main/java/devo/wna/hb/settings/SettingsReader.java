/*
 * Reads application settings from the private "Settings" preferences file, returning a fixed
 * default for any key never written. These defaults are the same values
 * SettingsWriter.resetToDefaults stores, so a fresh install and a reset read alike.
 */
package devo.wna.hb.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

import devo.wna.hb.R;

/**
 * Contains helper methods to read application's settings.
 *
 */
public class SettingsReader extends PrefsBase {
    public SettingsReader(Context ctx) {
        super(ctx);
    }

    public int getAlpha() {
        return prefs.getInt("alpha", 0);
    }

    public int getGravity() {
        return prefs.getInt("gravity", Gravity.BOTTOM);
    }

    /**
     * The default is a negative layout constant rather than a pixel size, just as for width below.
     */
    public int getHeight() {
        return prefs.getInt("height", LayoutParams.WRAP_CONTENT);
    }

    /**
     * Icon ids come back in back, home, recent order, the order SettingsWriter.setIcons reads from
     * its array.
     */
    public int[] getIcons() {
        return new int[]{
                prefs.getInt("back", R.drawable.back1),
                prefs.getInt("home", R.drawable.home1),
                prefs.getInt("recent", R.drawable.recent1),
        };
    }

    public int getLinearBackground() {
        return prefs.getInt("linearBackground", android.R.color.black);
    }

    public int getWidth() {
        return prefs.getInt("width", LayoutParams.MATCH_PARENT);
    }

    /**
     * Stays true until setFirstRun stores false, because resetToDefaults never touches this key.
     */
    public boolean isFirstRun() {
        return prefs.getBoolean("first_run", true);
    }

    public boolean isLongClickHome() {
        return prefs.getBoolean("LongClickHome", true);
    }

    public boolean isMoreShown() {
        return prefs.getBoolean("isMoreShown", false);
    }

    public boolean isRTL() {
        return prefs.getBoolean("isRTL", false);
    }

    public boolean isReversed() {
        return prefs.getBoolean("reversed", false);
    }
}
