package devo.wna.hb.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base class for setting's reader (SettingsReader) and writer (SettingsWriter)
 *
 */
abstract class PrefsBase {
    protected final SharedPreferences prefs;

    /**
     * @param ctx Context to use. Will be used to get the SharedPreferences instance only.
     */
    protected PrefsBase(Context ctx) {
        // Reader and writer share this "Settings" file, so a key written by one is read by the
        // other.
        prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }
}
