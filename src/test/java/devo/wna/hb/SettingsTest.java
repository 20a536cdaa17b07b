/*
 * Round-trip tests of SettingsWriter and SettingsReader over the shared preferences: lengths below
 * 10 fall back to a fixed layout constant, and resetToDefaults restores every value a fresh
 * install reads except the first-run flag. snapshot() gathers every reader value except
 * isFirstRun, so that a reset can be compared with a fresh state.
 */
package devo.wna.hb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsWriter writer = new SettingsWriter(context);
    private final SettingsReader reader = new SettingsReader(context);

    @Test
    public void heightAndWidthBelowTenFallBack() {
        // Each pair holds the stored value and the value read back. 9 and the negative layout
        // constants fall below 10, so height falls back to WRAP_CONTENT and width to MATCH_PARENT,
        // while 10 is kept as stored.
        int[][] heights = {{9, LayoutParams.WRAP_CONTENT}, {10, 10},
                {LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT}};
        for (int[] h : heights) {
            writer.setHeight(h[0]);
            assertEquals(h[1], reader.getHeight());
        }
        int[][] widths = {{9, LayoutParams.MATCH_PARENT}, {10, 10},
                {LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT}};
        for (int[] w : widths) {
            writer.setWidth(w[0]);
            assertEquals(w[1], reader.getWidth());
        }
    }

    /**
     * The values are boxed into an Object array, so assertArrayEquals compares them with equals,
     * icon by icon.
     */
    private Object[] snapshot() {
        return new Object[]{reader.isRTL(), reader.isMoreShown(), reader.isReversed(),
                reader.isLongClickHome(), reader.getAlpha(), reader.getHeight(), reader.getWidth(),
                reader.getGravity(), reader.getLinearBackground(), reader.getIcons()[0],
                reader.getIcons()[1], reader.getIcons()[2]};
    }

    @Test
    public void resetMatchesAFreshInstallButKeepsTheFirstRunFlag() {
        // A fresh install reads the reader's defaults.
        Object[] fresh = snapshot();
        writer.setFirstRun(false);
        writer.setRTL(true);
        writer.setMoreShown(true);
        writer.setReversed(true);
        writer.setLongClickHome(false);
        writer.setAlpha(40);
        writer.setHeight(50);
        writer.setWidth(60);
        writer.setGravity(48);
        writer.setLinearBackground(android.R.color.holo_red_dark);
        writer.setIcons(new int[]{R.drawable.back3, R.drawable.home3, R.drawable.recent3});
        // Every value was changed before the reset, so any key the reset misses shows up as a
        // mismatch with fresh.
        writer.resetToDefaults();
        assertArrayEquals(fresh, snapshot());
        // firstRun was set to false before the reset and must stay false afterwards.
        assertFalse(reader.isFirstRun());
    }
}
