/*
 * Robolectric tests for `service`, the accessibility service that draws the button bar as an
 * overlay window. connect() creates the service and invokes its connection callback, which draws
 * from the stored settings. Tests write settings with SettingsWriter either before connecting or
 * followed by redraw(), which sends a plain start command. views() picks the bar out of the shadow
 * window list by its home_ button, and actions() reads the global actions that the shadow
 * recorded. Every helper except resId needs connect() to have set svc first.
 */
package devo.wna.hb;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsWriter writer = new SettingsWriter(app);
    private service svc;

    private service connect() {
        svc = Robolectric.setupService(service.class);
        svc.onServiceConnected();
        shadowOf(getMainLooper()).idle();
        return svc;
    }

    private List<View> views() {
        // Dialogs and popups are windows too: keep the bar's.
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        List<View> bars = new ArrayList<>();
        // Only a window that contains home_ counts as a bar, so dialogs and popup menus are left
        // out.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (view.findViewById(R.id.home_) != null)
                bars.add(view);
        return bars;
    }

    private LinearLayout bar() {
        List<View> views = views();
        // Requiring exactly one bar catches a redraw that adds a new window without removing the
        // old one.
        assertEquals(1, views.size());
        return (LinearLayout) views.get(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) bar().getLayoutParams();
    }

    private void redraw() {
        // An intent with no action means redraw; an action of "stop" removes the bar instead.
        svc.onStartCommand(new Intent(app, service.class), 0, 1);
    }

    private ImageButton button(int id) {
        return bar().findViewById(id);
    }

    private static int resId(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private List<Integer> actions() {
        return shadowOf(svc).getGlobalActionsPerformed();
    }

    /**
     * The defaults give a horizontal bar ordered recent, home, back, with the style-1 icons, a
     * black background, full width, wrapped height, bottom gravity and the overlay window type.
     */
    @Test
    public void connectionAddsTheBarFromTheDefaults() {
        connect();
        LinearLayout bar = bar();
        WindowManager.LayoutParams params = params();
        assertEquals(LinearLayout.HORIZONTAL, bar.getOrientation());
        assertEquals(Arrays.asList(R.id.recent, R.id.home_, R.id.back),
                Arrays.asList(bar.getChildAt(0).getId(), bar.getChildAt(1).getId(), bar.getChildAt(2).getId()));
        assertEquals(3, bar.getChildCount());
        assertEquals(R.drawable.back1, resId(button(R.id.back)));
        assertEquals(R.drawable.home1, resId(button(R.id.home_)));
        assertEquals(R.drawable.recent1, resId(button(R.id.recent)));
        assertEquals(app.getColor(android.R.color.black), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(LayoutParams.MATCH_PARENT, params.width);
        assertEquals(LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
    }

    /**
     * START gravity makes the bar vertical, with more first and the mirrored back icon because
     * reversed is set. The stored width and height of 500 and 120 come out swapped in the params.
     * The colour is compared on its low 24 bits because the stored alpha of 55 changes the
     * drawable's alpha, which the test expects to be 200.
     */
    @Test
    public void connectionDrawsTheStoredSettings() {
        writer.setReversed(true);
        writer.setMoreShown(true);
        writer.setIcons(new int[]{R.drawable.back2, R.drawable.home2, R.drawable.recent2});
        writer.setLinearBackground(android.R.color.holo_blue_dark);
        writer.setAlpha(55);
        writer.setGravity(Gravity.START);
        writer.setWidth(500);
        writer.setHeight(120);
        connect();
        LinearLayout bar = bar();
        assertEquals(LinearLayout.VERTICAL, bar.getOrientation());
        assertEquals(Arrays.asList(R.id.more, R.id.back, R.id.home_, R.id.recent),
                Arrays.asList(bar.getChildAt(0).getId(), bar.getChildAt(1).getId(),
                        bar.getChildAt(2).getId(), bar.getChildAt(3).getId()));
        assertEquals(R.drawable.back2_rev, resId(button(R.id.back)));
        assertEquals(R.drawable.home2, resId(button(R.id.home_)));
        assertEquals(R.drawable.more_hor, resId(button(R.id.more)));
        assertEquals(200, bar.getBackground().getAlpha());
        assertEquals(app.getColor(android.R.color.holo_blue_dark) & 0xFFFFFF,
                ((ColorDrawable) bar.getBackground()).getColor() & 0xFFFFFF);
        assertEquals(120, params().width);
        assertEquals(500, params().height);
        assertEquals(Gravity.START, params().gravity);
    }

    /**
     * For the vertical END bar, the default MATCH_PARENT width becomes WRAP_CONTENT.
     */
    @Test
    public void verticalBarTakesAMatchParentWidthAsAWrappedLength() {
        writer.setGravity(Gravity.END);
        connect();
        assertEquals(LinearLayout.VERTICAL, bar().getOrientation());
        assertEquals(LayoutParams.WRAP_CONTENT, params().width);
        assertEquals(LayoutParams.WRAP_CONTENT, params().height);
    }

    /**
     * Each row pairs a back icon with its mirrored form. Bit 0 of combination sets reversed and
     * bit 1 sets rtl; for example, 3 sets both and expects the plain icon, while 1 or 2 expects
     * the mirrored one.
     */
    @Test
    public void backIconIsMirroredWhenExactlyOneOfReversedAndRtlIsSet() {
        connect();
        int[][] styles = {
                {R.drawable.back1, R.drawable.back1_rev},
                {R.drawable.back2, R.drawable.back2_rev},
                {R.drawable.back3, R.drawable.back3_rev},
        };
        for (int[] style : styles) {
            writer.setIcons(new int[]{style[0], R.drawable.home1, R.drawable.recent1});
            for (int combination = 0; combination < 4; combination++) {
                boolean reversed = (combination & 1) != 0, rtl = (combination & 2) != 0;
                writer.setReversed(reversed);
                writer.setRTL(rtl);
                redraw();
                assertEquals(reversed + "/" + rtl, reversed != rtl ? style[1] : style[0],
                        resId(button(R.id.back)));
            }
        }
    }

    @Test
    public void buttonsPerformTheirGlobalActions() {
        connect();
        button(R.id.back).performClick();
        button(R.id.home_).performClick();
        button(R.id.recent).performClick();
        // The clicks map in order to the BACK, HOME and RECENTS global actions.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS), actions());
    }

    /**
     * Each long press is consumed, and it both moves the window and stores the new gravity. CENTER
     * falls back to BOTTOM. Turning the setting off takes effect only after a redraw, and the long
     * press then performs no global action either.
     */
    @Test
    public void longPressOnHomeCyclesThePosition() {
        connect();
        int[] cycle = {Gravity.TOP, Gravity.START, Gravity.END, Gravity.BOTTOM};
        for (int g : cycle) {
            assertTrue(button(R.id.home_).performLongClick());
            assertEquals(g, params().gravity);
            assertEquals(g, new SettingsReader(app).getGravity());
        }
        writer.setGravity(Gravity.CENTER);
        button(R.id.home_).performLongClick();
        assertEquals(Gravity.BOTTOM, params().gravity);
        // With the setting off, a long press changes nothing.
        writer.setLongClickHome(false);
        redraw();
        button(R.id.home_).performLongClick();
        assertEquals(Gravity.BOTTOM, params().gravity);
        assertTrue(actions().isEmpty());
    }

    /**
     * A horizontal bar uses the plain more icon. Item 1 opens the power dialog, and item 0, whose
     * id is stop, removes the bar.
     */
    @Test
    public void moreMenuStopsTheBarOrOpensThePowerDialog() {
        writer.setMoreShown(true);
        connect();
        assertEquals(R.drawable.more, resId(button(R.id.more)));
        button(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        listener.onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals(Arrays.asList(GLOBAL_ACTION_POWER_DIALOG), actions());
        assertEquals(R.id.stop, menu.getMenu().getItem(0).getItemId());
        listener.onMenuItemClick(menu.getMenu().getItem(0));
        assertTrue(views().isEmpty());
    }

    /**
     * The redraw applies both settings written after connecting. A stop removes the bar and a
     * later redraw adds one back. A null intent, as after a sticky restart, keeps the bar.
     */
    @Test
    public void startCommandRedrawsAndStopRemoves() {
        connect();
        writer.setGravity(Gravity.TOP);
        writer.setReversed(true);
        redraw();
        assertEquals(Gravity.TOP, params().gravity);
        assertEquals(R.id.back, bar().getChildAt(0).getId());
        svc.onStartCommand(new Intent(app, service.class).setAction("stop"), 0, 2);
        assertTrue(views().isEmpty());
        redraw();
        assertEquals(1, views().size());
        // A sticky restart hands in no intent.
        svc.onStartCommand(null, 0, 3);
        assertEquals(1, views().size());
    }

    /**
     * Resource id 0 cannot be resolved to a colour, so drawing fails. No bar is added; an alert
     * asks to clear the data, and its positive button opens this package's app details screen.
     */
    @Test
    public void drawingFailureOffersToClearTheAppsData() {
        writer.setLinearBackground(0);
        connect();
        assertTrue(views().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_clear_data), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:devo.wna.hb", opened.getDataString());
    }
}
