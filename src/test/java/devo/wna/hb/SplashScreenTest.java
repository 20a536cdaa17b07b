/*
 * Tests of SplashScreen's permission check and its hand-off to MainActivity. launch() builds the
 * splash and advances one second so the delayed check runs. assertStatus checks the prompt text
 * and that the enable button opens the expected settings screen. assertMainOpened checks that
 * MainActivity was started, that the first-run flag was cleared, that the splash is finishing, and
 * that the button is hidden.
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
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsReader reader = new SettingsReader(app);

    private ActivityController<SplashScreen> launch() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // One second exceeds the delay that laterRunOpensMainActivityWithoutTheCheck pins between
        // 600 and 700 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    /**
     * Only the action and data are compared, so any flags on the started intent do not affect the
     * test.
     */
    private void assertStatus(SplashScreen splash, int text, Intent opened) {
        assertEquals(app.getString(text), ((TextView) splash.findViewById(R.id.details)).getText().toString());
        View enable = splash.findViewById(R.id.enable_btn);
        assertEquals(View.VISIBLE, enable.getVisibility());
        enable.performClick();
        // Clicking the button must start exactly the settings screen for the permission that is
        // still missing.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(opened.getAction(), started.getAction());
        assertEquals(opened.getData(), started.getData());
    }

    /**
     * The overlay prompt comes first. After the overlay is granted and the activity resumed, the
     * prompt turns to accessibility. The splash stays open and the first-run flag stays set,
     * because one permission is still missing.
     */
    @Test
    public void firstRunAsksForEachMissingPermissionInTurn() {
        ActivityController<SplashScreen> controller = launch();
        SplashScreen splash = controller.get();
        assertStatus(splash, R.string.enable_overlay, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:devo.wna.hb")));
        // The user grants the overlay and comes back.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStatus(splash, R.string.enable_access, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        assertFalse(splash.isFinishing());
        assertTrue(reader.isFirstRun());
    }

    @Test
    public void bothPermissionsHeldOpensMainActivity() {
        // The ldrtl qualifier gives a right-to-left layout, which the splash stores as the RTL
        // setting.
        RuntimeEnvironment.setQualifiers("+ldrtl");
        MainActivityTest.grantBoth(app);
        SplashScreen splash = launch().get();
        assertMainOpened(splash);
        // onCreate and onResume both scheduled the check: MainActivity opens once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(reader.isRTL());
    }

    /**
     * On a later run MainActivity opens with no permissions held, after more than 600 ms but by
     * 700 ms, and the default left-to-right layout stores RTL as false.
     */
    @Test
    public void laterRunOpensMainActivityWithoutTheCheck() {
        new SettingsWriter(app).setFirstRun(false);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertMainOpened(controller.get());
        assertFalse(reader.isRTL());
    }

    private void assertMainOpened(SplashScreen splash) {
        // Consumes the start, so a caller can then check that no second start is queued.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        assertFalse(reader.isFirstRun());
        assertTrue(splash.isFinishing());
        assertEquals(View.GONE, splash.findViewById(R.id.enable_btn).getVisibility());
    }
}
