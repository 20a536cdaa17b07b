/*
 * Settings screen for a floating navigation bar that the accessibility service class service
 * draws. onCreate finds the controls, installs listeners, then fills the controls from
 * SettingsReader. Each listener saves its change through SettingsWriter and, when the service is
 * enabled and overlay drawing is allowed, calls restartService so the bar is redrawn from the
 * saved values. The three seek bars share one drag flag that decides whether a release is saved.
 * An interstitial ad is requested only when a Wi-Fi or mobile network is connected at creation.
 */
package devo.wna.hb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private SettingsReader settingsReader;
    private SettingsWriter settingsWriter;
    private SwitchCompat reverseSwitch, longChangeSwitch, showMoreSwitch;
    private SeekBar heightSeekBar, widthSeekBar, transparencySeekBar;
    private LinearLayout firstNavBar, secondNavBar, thirdNavBar;
    /**
     * Shared by all three seek bars: each onProgressChanged sets it to fromUser, so only a release
     * after a user drag saves a value. Programmatic setProgress calls in syncControls report
     * false.
     */
    private boolean seekBarDragging = false;

    private boolean hasOverlayPermission() {
        // The runtime overlay permission exists from API 23 (above LOLLIPOP_MR1); older versions
        // have no runtime check, so true is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            return Settings.canDrawOverlays(this);
        return true;
    }

    private void showAboutDialog() {
        // A minimum-width dialog theme without an action bar; the about layout supplies the
        // privacy, share and rate buttons, each forwarded to the matching intent helper.
        Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.setContentView(R.layout.about);
        dialog.setCancelable(true);
        Button privacyBtn = dialog.findViewById(R.id.privacy);
        privacyBtn.setOnClickListener(v -> {
            openPrivacyPolicy(v);
        });

        ImageButton shareApp = dialog.findViewById(R.id.share_app);
        shareApp.setOnClickListener((v) -> {
            shareApp(v);
        });

        Button rateApp = dialog.findViewById(R.id.rate_app);
        rateApp.setOnClickListener((View v) -> {
            rateApp(v);
        });

        dialog.show();
    }

    /**
     * Pushes stored values into the controls. Because setupListeners runs first, a switch whose
     * stored value is true fires its listener here, which writes the same value back and may
     * restart the service.
     */
    private void syncControls() {
        reverseSwitch.setChecked(settingsReader.isReversed());
        showMoreSwitch.setChecked(settingsReader.isMoreShown());
        longChangeSwitch.setChecked(settingsReader.isLongClickHome());
        transparencySeekBar.setProgress(settingsReader.getAlpha());
        heightSeekBar.setProgress(settingsReader.getHeight());
        widthSeekBar.setProgress(settingsReader.getWidth());
        // All three style previews share the one stored background colour.
        firstNavBar.setBackgroundResource(settingsReader.getLinearBackground());
        secondNavBar.setBackgroundResource(settingsReader.getLinearBackground());
        thirdNavBar.setBackgroundResource(settingsReader.getLinearBackground());
        // Records whether the system layout direction is right-to-left; the service combines it
        // with the reversed flag to choose a mirrored back icon.
        settingsWriter.setRTL(Resources.getSystem().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL);
    }

    private boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // Counts a connection only for networks whose type name is WIFI or MOBILE, compared
        // case-insensitively. A missing ConnectivityManager or no connected match gives false.
        if (connectivityManager != null) {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo info : networkInfo) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") || info.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (info.isConnected())
                        return true;
            }
        }
        return false;
    }

    private void setupColorButtons() {
        // The id array and the button array both hold six entries, and every button routes to
        // onImageClick, which maps the id to a colour.
        ImageButton[] colorButtons = new ImageButton[6];
        final int[] colorButtonIds = {
                R.id.black_,
                R.id.purple_,
                R.id.blue_,
                R.id.red_,
                R.id.green_,
                R.id.orange_
        };
        for (int i = 0; i < colorButtons.length; i++) {
            colorButtons[i] = findViewById(colorButtonIds[i]);
            colorButtons[i].setOnClickListener(this::onImageClick);
        }
    }

    private void setupNavButtons() {
        // Each row previews one icon style; onNavStyleClicked tells them apart by view id.
        firstNavBar = findViewById(R.id.linear1);
        secondNavBar = findViewById(R.id.linear2);
        thirdNavBar = findViewById(R.id.linear3);
        firstNavBar.setOnClickListener(view -> {
            onNavStyleClicked(view);
        });
        secondNavBar.setOnClickListener(view -> {
            onNavStyleClicked(view);
        });
        thirdNavBar.setOnClickListener(view -> {
            onNavStyleClicked(view);
        });
    }

    private boolean isAccessibilityServiceEnabled() {
        int accessibilityEnabled = 0;
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of package/class entries, so
        // the service is looked up in that exact form, compared case-insensitively.
        final String accessibilityServiceName = getPackageName() + "/" + service.class.getCanonicalName();
        final String setting = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        try {
            // A missing ACCESSIBILITY_ENABLED setting leaves the flag at 0, which makes the method
            // return false.
            accessibilityEnabled = Settings.Secure.getInt(
                    getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The global accessibility switch must be on (1) and the list non-null before any entry is
        // compared.
        if (accessibilityEnabled == 1 && (setting != null)) {
            colonSplitter.setString(setting);
            while (colonSplitter.hasNext()) {
                final String accessibilityService = colonSplitter.next();
                if (accessibilityService.equalsIgnoreCase(accessibilityServiceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void openPrivacyPolicy(View v) {
        // The privacy link comes from the ad_privacy string resource and opens in whatever app
        // handles ACTION_VIEW.
        final Intent privacyPolicy = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(getString(R.string.ad_privacy)));
        startActivity(privacyPolicy);
    }

    private void shareApp(View v) {
        // Shares a plain-text message holding the app name and its store page link through the
        // system chooser.
        Intent shareAppWith = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                        "get " + getString(R.string.app_name) + " on google play:" +
                                "\nhttps://play.google.com/store/apps/details?id=devo.wna.hb");
        startActivity(Intent.createChooser(shareAppWith, getString(R.string.share_via)));
    }

    private void rateApp(View v) {
        Intent rateApp = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=devo.wna.hb"));
        startActivity(rateApp);
    }

    private void onShowMoreToggled(CompoundButton buttonView, boolean isChecked) {
        // The setting is saved before the may_not_work notice. That notice is shown centred only
        // when the switch is turned on above API 25.
        settingsWriter.setMoreShown(isChecked);
        if (isChecked && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Toast toast = Toast.makeText(this,
                    R.string.may_not_work, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
            restartService();
        }
    }

    private void onReverseToggled(CompoundButton buttonView, boolean isChecked) {
        // Every switch handler saves first and redraws only when both permissions let the service
        // show the bar.
        settingsWriter.setReversed(isChecked);
        if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
            restartService();
        }
    }

    private void onLongChangeToggled(CompoundButton buttonView, boolean isChecked) {
        settingsWriter.setLongClickHome(isChecked);
        if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
            restartService();
        }
    }

    private void onNavStyleClicked(View v) {
        // The array order back, home, recent is what the service reads as icon indexes 0, 1 and 2.
        // Any view other than linear2 or linear3 gets style 1.
        int[] icons;
        switch (v.getId()) {
            case R.id.linear2:
                icons = new int[]{
                        R.drawable.back2,
                        R.drawable.home2,
                        R.drawable.recent2
                };
                break;
            case R.id.linear3:
                icons = new int[]{
                        R.drawable.back3,
                        R.drawable.home3,
                        R.drawable.recent3
                };
                break;
            default:
                icons = new int[]{
                        R.drawable.back1,
                        R.drawable.home1,
                        R.drawable.recent1
                };
                break;
        }

        settingsWriter.setIcons(icons);
        if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
            restartService();
        }

    }


    private void setupListeners() {
        showMoreSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onShowMoreToggled(buttonView, isChecked);
        });
        reverseSwitch.setOnCheckedChangeListener((buttonCompound, isChecked) -> {
            onReverseToggled(buttonCompound, isChecked);
        });
        longChangeSwitch.setOnCheckedChangeListener((buttonCompound, isChecked) -> {
            onLongChangeToggled(buttonCompound, isChecked);
        });

        // Height can reach a quarter of the screen height in pixels and width the full screen
        // width; for example, a 1080 by 2400 screen gives maxima of 600 and 1080.
        heightSeekBar.setMax(Resources.getSystem().getDisplayMetrics().heightPixels / 4);
        widthSeekBar.setMax(Resources.getSystem().getDisplayMetrics().widthPixels);
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarDragging = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves only when the last progress change came from the user, then clears the
                // flag on every release.
                if (seekBarDragging) {
                    settingsWriter.setHeight(seekBar.getProgress());
                    if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
                        restartService();
                    }
                }
                seekBarDragging = false;
            }
        });
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarDragging = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Here the flag is cleared only after a saved user drag.
                if (seekBarDragging) {
                    settingsWriter.setAlpha(seekBar.getProgress());
                    if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
                        restartService();
                    }
                    seekBarDragging = false;
                }
            }
        });

        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                seekBarDragging = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the save depends on the flag; the restart check runs on every release of
                // this bar.
                if (seekBarDragging)
                    settingsWriter.setWidth(seekBar.getProgress());
                if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
                    restartService();
                }
                seekBarDragging = false;
            }
        });
    }

    private void loadInterstitialAd() {
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_inter));
        AdRequest adRequest = new AdRequest.Builder().d();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void j() {
                // When j is called back, a long toast names the delay, and h is posted on a
                // Handler of the current thread to run 5000 ms later.
                super.j();
                Toast.makeText(MainActivity.this.getBaseContext(), "Ad will appear in 5 seconds", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(interstitialAd::h, 5000);
            }
        });
    }

    private void restartService() {
        try {
            if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
                // onStartCommand redraws the overlay with the current settings
                final Intent serviceIntent = new Intent(getApplicationContext(), service.class);
                // A start followed by a stop delivers one onStartCommand to the service. Any
                // exception from either call is swallowed.
                startService(serviceIntent);
                stopService(serviceIntent);
            }
        } catch (Exception e) {
        }
    }

    public void StopService(View v) {
        // The stop action makes the service's onStartCommand remove the overlay instead of
        // redrawing it; this path runs without checking permissions.
        final Intent stopService = new Intent(getApplicationContext(), service.class);
        stopService.setAction("stop");
        startService(stopService);
        stopService(stopService);
    }

    @Override
    public void onClick(View v) {
        // Cycles the stored bar position TOP, START, END, BOTTOM and back to TOP; END and any
        // unrecognised value both lead to BOTTOM. Example: a stored START is saved as END.
        switch (settingsReader.getGravity()) {
            case Gravity.TOP:
                settingsWriter.setGravity(Gravity.START);
                break;
            case Gravity.START:
                settingsWriter.setGravity(Gravity.END);
                break;
            case Gravity.END:
            default:
                settingsWriter.setGravity(Gravity.BOTTOM);
                break;
            case Gravity.BOTTOM:
                settingsWriter.setGravity(Gravity.TOP);
                break;
        }
        if (isAccessibilityServiceEnabled() && hasOverlayPermission())
            restartService();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Reader and writer are built on the activity context. Listeners are installed before
        // syncControls runs, which matters for the switches.
        settingsReader = new SettingsReader(MainActivity.this);
        settingsWriter = new SettingsWriter(MainActivity.this);

        reverseSwitch = findViewById(R.id.reverse);
        showMoreSwitch = findViewById(R.id.show_more);
        longChangeSwitch = findViewById(R.id.long_change);
        heightSeekBar = findViewById(R.id.height);
        widthSeekBar = findViewById(R.id.width);
        transparencySeekBar = findViewById(R.id.trans);
        setupColorButtons();
        setupNavButtons();
        Button changePosition = findViewById(R.id.change_position);
        changePosition.setOnClickListener(this);
        setupListeners();
        syncControls();
        if (hasNetworkConnection()) {
            loadInterstitialAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps each colour button to a platform colour resource; an unknown id falls back to black.
     */
    public void onImageClick(View v) {
        int color;
        switch (v.getId()) {
            case R.id.black_:
                color = android.R.color.black;
                break;
            case R.id.red_:
                color = android.R.color.holo_red_dark;
                break;
            case R.id.orange_:
                color = android.R.color.holo_orange_dark;
                break;
            case R.id.purple_:
                color = android.R.color.holo_purple;
                break;
            case R.id.green_:
                color = android.R.color.holo_green_dark;
                break;
            case R.id.blue_:
                color = android.R.color.holo_blue_dark;
                break;
            default:
                color = android.R.color.black;
                break;
        }
        settingsWriter.setLinearBackground(color);
        // The previews are repainted from the stored value, so they show exactly what the service
        // will read.
        firstNavBar.setBackgroundResource(settingsReader.getLinearBackground());
        secondNavBar.setBackgroundResource(settingsReader.getLinearBackground());
        thirdNavBar.setBackgroundResource(settingsReader.getLinearBackground());
        if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
            restartService();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other menu items are left to the superclass, whose result is returned in every case.
        if (item.getItemId() == R.id.about)
            showAboutDialog();
        return super.onOptionsItemSelected(item);
    }

    public void openAccess(View v) {
        // When both are granted this only restarts the service. Otherwise it opens the
        // accessibility settings and, if overlay drawing is also missing, the overlay permission
        // screen for this package, started second.
        if (hasOverlayPermission() && isAccessibilityServiceEnabled()) {
            if (isAccessibilityServiceEnabled() && hasOverlayPermission())
                restartService();
        } else {
            if (!isAccessibilityServiceEnabled()) {
                final Intent openingAccess = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(openingAccess);
            }
            if (!hasOverlayPermission()) {
                final Intent openingAccess = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(openingAccess);
            }
        }
    }

    public void reset(View v) {
        // syncControls afterwards refreshes the controls from the defaults, and its switch
        // listeners may write those values again.
        settingsWriter.resetToDefaults();
        syncControls();
        if (isAccessibilityServiceEnabled() && hasOverlayPermission()) {
            restartService();
        }
    }

    public void showMoreSettings(View v) {
        // Toggles the extra style panel: GONE becomes VISIBLE with an up arrow, and anything else
        // becomes GONE with a down arrow, so INVISIBLE is treated as shown.
        if (findViewById(R.id.style_linear).getVisibility() == View.GONE) {
            findViewById(R.id.style_linear).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.bad_btn)).setImageResource(R.drawable.up);
        } else {
            findViewById(R.id.style_linear).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.bad_btn)).setImageResource(R.drawable.down);
        }
    }


}
