/*
 * Launch gate that sends the user to MainActivity once the accessibility service and overlay
 * drawing are both allowed. On the first run, a delayed checkPermissions is scheduled from
 * onCreate and again from each onResume. It either shows the enable button with a message and a
 * pending settings intent for the missing permission, or opens MainActivity. goOn opens that
 * settings screen, and returning resumes this activity, which schedules a fresh check.
 * openMainActivity clears the first-run flag and finishes, so later launches skip the checks and
 * open MainActivity after 700 ms.
 */
package devo.wna.hb;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

public class SplashScreen extends AppCompatActivity {

    private TextView statusText;
    private Button enableButton;
    private SettingsReader settingsReader;
    private SettingsWriter settingsWriter;

    /**
     * Settings screen for the first missing permission, as chosen by checkPermissions; goOn
     * launches it.
     */
    private Intent pendingIntent;


    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            return Settings.canDrawOverlays(this);
        return true;
    }

    /**
     * On first run both onCreate and onResume schedule this, so the check can run twice. A run
     * after the first has opened MainActivity and finished does nothing.
     */
    private void schedulePermissionCheck() {
        new Handler().postDelayed(this::checkPermissions, 350);
    }

    private void scheduleMainLaunch() {
        new Handler().postDelayed(this::openMainActivity, 700);
    }

    private boolean isAccessibilityServiceEnabled() {
        // Same match as in MainActivity: a package/class entry in the colon-separated enabled
        // list, checked only when ACCESSIBILITY_ENABLED is 1. A missing setting counts as off.
        boolean retVal = false;
        String accessibilityService = getPackageName() + "/" + service.class.getCanonicalName();
        String accessibilityList = Settings.Secure.getString
                (getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        int state = 0;
        try {
            state = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (state == 1 && accessibilityList != null) {
            splitter.setString(accessibilityList);
            while (splitter.hasNext()) {
                final String enabledService = splitter.next();
                if (enabledService.equalsIgnoreCase(accessibilityService)) {
                    retVal = true;
                    break;
                }
            }

        }
        return retVal;
    }

    private void checkPermissions() {
        if (isFinishing())
            return;
        // Overlay permission is asked for before accessibility, so with both missing the overlay
        // screen comes first.
        if (!isAccessibilityServiceEnabled() || !hasOverlayPermission()) {
            enableButton.setVisibility(View.VISIBLE);
            if (!hasOverlayPermission()) {
                statusText.setText(getString(R.string.enable_overlay));
                pendingIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
            } else if (!isAccessibilityServiceEnabled()) {
                statusText.setText(getString(R.string.enable_access));
                pendingIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
        } else if (isAccessibilityServiceEnabled() && hasOverlayPermission())
            openMainActivity();
    }

    private void launchFlow() {
        if (settingsReader.isFirstRun())
            schedulePermissionCheck();
        else
            scheduleMainLaunch();
    }

    private void openMainActivity() {
        statusText.setText(getString(R.string.loading));
        enableButton.setVisibility(View.GONE);
        final Intent mainActivity = new Intent(SplashScreen.this, MainActivity.class);
        startActivity(mainActivity);
        // Cleared after MainActivity is started; from then on launchFlow takes the 700 ms path and
        // onResume schedules nothing.
        settingsWriter.setFirstRun(false);
        finish();
    }

    public void goOn(View v) {
        startActivity(pendingIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        settingsReader = new SettingsReader(this.getApplicationContext());
        settingsWriter = new SettingsWriter(this.getApplicationContext());
        // Stores the system layout direction for the service's back-icon choice, before any check
        // or launch.
        settingsWriter.setRTL(Resources.getSystem().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        enableButton = findViewById(R.id.enable_btn);
        statusText = findViewById(R.id.details);
        // Forces a left-to-right layout on this screen's views whatever the locale.
        this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        launchFlow();

    }

    @Override
    protected void onResume() {
        // Each return to this screen during the first run, such as from a settings screen,
        // triggers another check.
        if (settingsReader.isFirstRun())
            schedulePermissionCheck();
        super.onResume();
    }
}
