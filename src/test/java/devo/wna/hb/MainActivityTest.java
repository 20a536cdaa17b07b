/*
 * Robolectric tests of MainActivity's controls. Each test opens the activity, works one control,
 * and then checks the result through SettingsReader, the queued service and activity starts, the
 * toasts or the logs. The overlay is redrawn by starting `service`, so open() clears the starts
 * made during setup, and nextService() consumes one queued start per call. setUp gives the network
 * connections type names, so the activity sees a named connection. grantBoth is shared with
 * SplashScreenTest.
 */
package devo.wna.hb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SettingsReader reader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test fresh shared preferences, so every test starts by reading
        // the defaults.
        reader = new SettingsReader(app);
        // A phone names its connections; Robolectric's come without a type name.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    /**
     * Package-private and static so that SplashScreenTest can reuse it; it sets the overlay
     * permission and both secure settings that the accessibility check reads.
     */
    static void grantBoth(Application app) {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "devo.wna.hb/devo.wna.hb.service");
    }

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work that setup posted, so the controls hold their synced state before
        // any test acts on them.
        shadowOf(getMainLooper()).idle();
        // syncControls turns long_change on, which may redraw already.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * Finds a control by its visible text; the first match is clicked, and get(0) throws if no
     * view shows that text. Idling afterwards runs anything the click posted.
     */
    private static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Gives the resource id the button's drawable was inflated from, so icons can be compared by
     * id rather than by pixels.
     */
    private static int resId(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Drags the seek bar's thumb from its start to the given fraction of its track. */
    private static void drag(SeekBar bar, float fraction) {
        // The three events share one down time and are spaced 10 ms apart, forming a single user
        // gesture. The up event ends the drag, so the listener's stop callback sees a change made
        // by the user.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, from = bar.getPaddingLeft();
        // The target is measured along the padded track; for example, a width of 200 with padding
        // of 10 on each side and a fraction of 0.5 gives 10 + 0.5 × 180 = 100.
        float to = from + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
    }

    /**
     * Returns null when no start is queued; each call removes the intent it returns.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Reverse and show_more go from off to on, while long_change goes from on to off and raises
     * the may_not_work toast.
     */
    @Test
    public void switchesStoreTheirSettings() {
        MainActivity activity = open();
        activity.findViewById(R.id.reverse).performClick();
        activity.findViewById(R.id.show_more).performClick();
        activity.findViewById(R.id.long_change).performClick();
        assertTrue(reader.isReversed());
        assertTrue(reader.isMoreShown());
        assertFalse(reader.isLongClickHome());
        assertEquals(app.getString(R.string.may_not_work), ShadowToast.getTextOfLatestToast());
        // Without the permissions nothing is redrawn.
        assertNull(nextService());
    }

    /**
     * The first redraw carries no action, unlike the "stop" intent. After the overlay permission
     * is revoked, a change queues no start at all.
     */
    @Test
    public void changesRedrawTheOverlayOnlyWhenBothPermissionsAreHeld() {
        grantBoth(app);
        MainActivity activity = open();
        activity.findViewById(R.id.reverse).performClick();
        Intent redraw = nextService();
        assertEquals(new ComponentName(app, service.class), redraw.getComponent());
        assertNull(redraw.getAction());
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.reverse).performClick();
        assertNull(nextService());
    }

    /**
     * A full drag stores the maximum. The half drags must store a value strictly between 10 and
     * the maximum, which shows the thumb really moved to the middle.
     */
    @Test
    public void seekBarsStoreTheirValueWhenReleasedAfterADrag() {
        MainActivity activity = open();
        SeekBar height = activity.findViewById(R.id.height);
        SeekBar width = activity.findViewById(R.id.width);
        SeekBar trans = activity.findViewById(R.id.trans);
        drag(height, 1f);
        drag(width, 0.5f);
        drag(trans, 0.5f);
        assertEquals(height.getMax(), reader.getHeight());
        assertEquals(width.getProgress(), reader.getWidth());
        assertTrue(width.getProgress() > 10 && width.getProgress() < width.getMax());
        assertEquals(trans.getProgress(), reader.getAlpha());
        assertTrue(trans.getProgress() > 0);
    }

    /**
     * setProgress is programmatic, so even with the stop callback invoked by hand, nothing may be
     * written to the "Settings" preferences file.
     */
    @Test
    public void seekBarsWriteNothingForChangesNotMadeByTheUser() {
        MainActivity activity = open();
        for (int id : new int[]{R.id.height, R.id.width, R.id.trans}) {
            SeekBar bar = activity.findViewById(id);
            bar.setProgress(50);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        SharedPreferences prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("height") || prefs.contains("width") || prefs.contains("alpha"));
    }

    /**
     * The setting stores the colour resource id, while the three previews get the resolved colour
     * value.
     */
    @Test
    public void colourButtonStoresTheColourAndThePreviewsTakeIt() {
        MainActivity activity = open();
        activity.findViewById(R.id.red_).performClick();
        assertEquals(android.R.color.holo_red_dark, reader.getLinearBackground());
        int red = app.getColor(android.R.color.holo_red_dark);
        for (int id : new int[]{R.id.linear1, R.id.linear2, R.id.linear3})
            assertEquals(red, ((ColorDrawable) activity.findViewById(id).getBackground()).getColor());
    }

    /**
     * Each preview stores the icon set with its own number; the order linear3, linear2, linear1
     * checks that a later choice overwrites an earlier one.
     */
    @Test
    public void stylePreviewsStoreTheirIconSet() {
        MainActivity activity = open();
        activity.findViewById(R.id.linear3).performClick();
        assertEquals(R.drawable.back3, reader.getIcons()[0]);
        assertEquals(R.drawable.home3, reader.getIcons()[1]);
        assertEquals(R.drawable.recent3, reader.getIcons()[2]);
        activity.findViewById(R.id.linear2).performClick();
        assertEquals(R.drawable.recent2, reader.getIcons()[2]);
        activity.findViewById(R.id.linear1).performClick();
        assertEquals(R.drawable.back1, reader.getIcons()[0]);
    }

    /**
     * From the default of BOTTOM, clicks step TOP, START, END and back to BOTTOM. CENTER is not in
     * the cycle, so the next click lands on BOTTOM.
     */
    @Test
    public void changePositionCyclesAndMovesAnUnknownValueToBottom() {
        MainActivity activity = open();
        View change = activity.findViewById(R.id.change_position);
        int[] cycle = {Gravity.TOP, Gravity.START, Gravity.END, Gravity.BOTTOM};
        for (int g : cycle) {
            change.performClick();
            assertEquals(g, reader.getGravity());
        }
        new SettingsWriter(app).setGravity(Gravity.CENTER);
        change.performClick();
        assertEquals(Gravity.BOTTOM, reader.getGravity());
    }

    /**
     * firstRun is set to false before the reset to show that the reset leaves that flag alone,
     * while the reverse switch and the preview colour follow the restored defaults.
     */
    @Test
    public void resetRestoresTheDefaultsAndTheControlsFollow() {
        MainActivity activity = open();
        activity.findViewById(R.id.reverse).performClick();
        activity.findViewById(R.id.green_).performClick();
        activity.findViewById(R.id.linear2).performClick();
        new SettingsWriter(app).setFirstRun(false);
        click(activity, "Reset");
        assertFalse(reader.isReversed());
        assertFalse(((android.widget.Checkable) activity.findViewById(R.id.reverse)).isChecked());
        assertEquals(android.R.color.black, reader.getLinearBackground());
        assertEquals(app.getColor(android.R.color.black),
                ((ColorDrawable) activity.findViewById(R.id.linear1).getBackground()).getColor());
        assertEquals(R.drawable.back1, reader.getIcons()[0]);
        assertFalse(reader.isFirstRun());
    }

    /**
     * Stopping uses the same component as a redraw but sets the action to "stop".
     */
    @Test
    public void stopServiceSendsTheStopAction() {
        click(open(), "Stop service");
        Intent stop = nextService();
        assertEquals(new ComponentName(app, service.class), stop.getComponent());
        assertEquals("stop", stop.getAction());
    }

    /**
     * With neither permission held, one click starts the overlay screen for this package and then
     * the accessibility settings, in that order. Once both are held, it starts no activity and
     * redraws instead.
     */
    @Test
    public void openAccessOpensEachMissingScreenOrRedraws() {
        MainActivity activity = open();
        click(activity, "Open access");
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:devo.wna.hb", overlay.getDataString());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        grantBoth(app);
        click(activity, "Open access");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(new ComponentName(app, service.class), nextService().getComponent());
    }

    /**
     * Each row gives the enabled flag, the services list and whether a redraw is expected. The
     * match ignores case within a colon-separated list, rejects a name that only begins with the
     * service's name, and fails when the flag is 0. Each reverse click consumes its own start, and
     * the list string labels a failure.
     */
    @Test
    public void accessibilityCheckReadsTheEnabledServicesList() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        String[][] cases = {
                {"1", "other/other.Service:DEVO.WNA.HB/devo.wna.hb.service", "true"},
                {"1", "other/other.Service", "false"},
                {"1", "devo.wna.hb/devo.wna.hb.service2", "false"},
                {"0", "devo.wna.hb/devo.wna.hb.service", "false"},
        };
        for (String[] c : cases) {
            Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", Integer.parseInt(c[0]));
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, c[1]);
            activity.findViewById(R.id.reverse).performClick();
            assertEquals(c[1], Boolean.parseBoolean(c[2]), nextService() != null);
        }
    }

    /**
     * Clicking the arrow shows style_linear with the up icon, and clicking again hides it with
     * GONE and the down icon.
     */
    @Test
    public void arrowShowsAndHidesTheStylePanel() {
        MainActivity activity = open();
        ImageButton arrow = activity.findViewById(R.id.bad_btn);
        arrow.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.style_linear).getVisibility());
        assertEquals(R.drawable.up, resId(arrow));
        arrow.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.style_linear).getVisibility());
        assertEquals(R.drawable.down, resId(arrow));
    }

    /**
     * The privacy link opens the ad_privacy URL. Share wraps an ACTION_SEND carrying the store id
     * in a chooser, and rate opens the market URI.
     */
    @Test
    public void aboutDialogOpensPrivacyShareAndRate() {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.about);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.privacy).performClick();
        assertEquals(app.getString(R.string.ad_privacy), shadowOf(app).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.share_app).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=devo.wna.hb"));
        dialog.findViewById(R.id.rate_app).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=devo.wna.hb", rate.getDataString());
    }

    /**
     * The toast appears once the ad loads. Nothing is logged under InterstitialAd at 4900 ms, and
     * exactly one entry appears at 5000 ms.
     */
    @Test
    public void interstitialIsShownFiveSecondsAfterItLoads() {
        open();
        assertEquals("Ad will appear in 5 seconds", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    /**
     * When every NetworkInfo reports no connection, nothing is loaded, so even after six seconds
     * there is no toast and no ad log.
     */
    @Test
    public void noAdIsLoadedWithoutAConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(false);
        open();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }
}
