/*
 * Accessibility service that shows a floating bar of back, home and recents buttons, plus an
 * optional more button, as an overlay window, and turns taps into global actions.
 * onServiceConnected inflates the bar once, wires the buttons and calls showOverlay, which
 * rebuilds the bar from SettingsReader and attaches it to the WindowManager. onStartCommand
 * redraws the bar, or for the stop action removes it through onDestroy. The isShown flag links
 * showOverlay and removeOverlay, so the window is detached before each re-add and only once on
 * removal. A failure while drawing falls back to an error dialog that points to the app's
 * settings.
 */
package devo.wna.hb;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import devo.wna.hb.settings.SettingsReader;
import devo.wna.hb.settings.SettingsWriter;

public class service extends AccessibilityService {

    private WindowManager windowManager;
    private LinearLayout layout;
    private SettingsReader settingsReader;
    private ImageButton back, home, recent, more;
    /**
     * True while layout is attached to the window manager.
     */
    private boolean isShown = false;

    // Mirrors the back icon when exactly one of "reversed" and RTL is set
    private int pickBackIcon(int iconId, boolean isReversed, boolean isRTL) {
        // Example: reversed and not RTL turns back2 into back2_rev, while reversed and RTL
        // together leave it unchanged. Ids other than the three back icons pass through.
        if (isReversed && !isRTL) {
            if (iconId == R.drawable.back1) iconId = R.drawable.back1_rev;
            else if (iconId == R.drawable.back2) iconId = R.drawable.back2_rev;
            else if (iconId == R.drawable.back3) iconId = R.drawable.back3_rev;
        }
        if (!isReversed && isRTL) {
            if (iconId == R.drawable.back1) iconId = R.drawable.back1_rev;
            else if (iconId == R.drawable.back2) iconId = R.drawable.back2_rev;
            else if (iconId == R.drawable.back3) iconId = R.drawable.back3_rev;
        }
        return iconId;
    }

    private boolean onMoreMenuItemSelected(MenuItem item) {
        // stop removes the bar by calling onDestroy directly, and power needs API 21 for the power
        // dialog action. Returning true marks every click as handled.
        switch (item.getItemId()) {
            case R.id.stop:
                onDestroy();
                break;
            case R.id.power:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                break;
        }
        return true;
    }

    private void onBackClicked(View v) {
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    private void onHomeClicked(View v) {
        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    private void onRecentClicked(View v) {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
    }

    private void showMoreMenu(View v) {
        PopupMenu moreMenu = new PopupMenu(getApplicationContext(), v);
        moreMenu.getMenuInflater().inflate(R.menu.more_menu, moreMenu.getMenu());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            moreMenu.getMenu().getItem(1).setEnabled(false);
        moreMenu.setOnMenuItemClickListener(this::onMoreMenuItemSelected);
        moreMenu.show();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        try {
            // Opens this package's app details screen; NEW_TASK is required when starting an
            // activity from a non-activity context.
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:devo.wna.hb"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(settingsIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean cycleOverlayGravity(View view) {
        SettingsWriter settingsWriter = new SettingsWriter(this.getApplicationContext());
        // Same position cycle as in MainActivity: TOP, START, END, BOTTOM, then TOP, with unknown
        // values going to BOTTOM. The bar is redrawn at once, and returning true consumes the long
        // press.
        switch (settingsReader.getGravity()) {
            case Gravity.TOP:
                settingsWriter.setGravity(Gravity.START);
                break;
            case Gravity.BOTTOM:
                settingsWriter.setGravity(Gravity.TOP);
                break;
            case Gravity.START:
                settingsWriter.setGravity(Gravity.END);
                break;
            default:
                settingsWriter.setGravity(Gravity.BOTTOM);
                break;
        }
        showOverlay();
        return true;
    }

    private void showErrorDialog() {
        try {
            // Built on the application context, so it is shown as an overlay window like the bar.
            // Any exception thrown here falls back to a toast.
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
            builder.setMessage(R.string.error_clear_data);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.clear, (dialog, which) -> openAppSettings(dialog, which));
            AlertDialog errorDialog = builder.create();
            // Apps may not use TYPE_PHONE for overlays from API 26 on, so the newer overlay type
            // is chosen above N_MR1.
            errorDialog.getWindow().setType(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            errorDialog.show();
        } catch (Exception e) {
            try {
                Toast.makeText(getApplicationContext(), "Facing troubles,You SHOULD re-install me again.", Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void showOverlay() {
        try {
            // Adding a view that is still attached throws, so a shown bar is detached first.
            if (isShown)
                windowManager.removeViewImmediate(layout);
            // Icon array indexes: 0 back, 1 home, 2 recents.
            final int[] iconIds = settingsReader.getIcons();
            back.setImageResource(pickBackIcon(iconIds[0], settingsReader.isReversed(), settingsReader.isRTL()));
            home.setImageResource(iconIds[1]);
            recent.setImageResource(iconIds[2]);

            // The long-press handler is set or cleared on every redraw, so turning the option off
            // takes effect.
            if (settingsReader.isLongClickHome())
                home.setOnLongClickListener(this::cycleOverlayGravity);
            else
                home.setOnLongClickListener(null);

            final ImageButton first, last;
            // Reversed gives back, home, recents in child order; otherwise the order is recents,
            // home, back. In the vertical orientation the same order runs top to bottom.
            if (settingsReader.isReversed()) {
                first = back;
                last = recent;
            } else {
                first = recent;
                last = back;
            }

            // Children are cleared and added again because their order, and whether more is
            // present, can change between redraws.
            layout.removeAllViews();
            if (settingsReader.isMoreShown()) {
                more.setVisibility(View.VISIBLE);
                layout.addView(more);
            } else
                more.setVisibility(View.GONE);
            layout.addView(first);
            layout.addView(home);
            layout.addView(last);
            layout.setBackgroundResource(settingsReader.getLinearBackground());

            int width = settingsReader.getWidth();
            int height = settingsReader.getHeight();
            // For START or END placement the stored width and height are swapped, so the height
            // setting stays the bar's thickness. A stored width of MATCH_PARENT becomes WRAP_CONTENT
            // for the vertical length.
            if (settingsReader.getGravity() == Gravity.TOP || settingsReader.getGravity() == Gravity.BOTTOM) {
                layout.setOrientation(LinearLayout.HORIZONTAL);
                if (settingsReader.isMoreShown())
                    more.setImageResource(R.drawable.more);
            } else {
                layout.setOrientation(LinearLayout.VERTICAL);
                width = settingsReader.getHeight();
                height = settingsReader.getWidth();
                if (settingsReader.getWidth() == LayoutParams.MATCH_PARENT)
                    height = LayoutParams.WRAP_CONTENT;
                if (settingsReader.isMoreShown()) {
                    more.setImageResource(R.drawable.more_hor);
                    // In the vertical bar the more button wraps its content; the horizontal branch
                    // leaves its layout params unchanged.
                    more.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
            }

            // FLAG_NOT_FOCUSABLE keeps key input with the window below, and TRANSLUCENT lets the
            // background alpha show through.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams
                    (width, height,
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ?
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
            params.gravity = settingsReader.getGravity();
            // The stored value is transparency, so alpha is its complement: 0 is fully opaque, and
            // 55 gives 200.
            layout.getBackground().setAlpha(255 - settingsReader.getAlpha());
            windowManager.addView(layout, params);
            isShown = true;
        } catch (Exception e) {
            showErrorDialog();
        }
    }

    private void removeOverlay() {
        try {
            // Detaches only when attached, so a second call does nothing; exceptions are ignored.
            if (isShown) {
                windowManager.removeViewImmediate(layout);
                isShown = false;

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * No event is handled; the bar works only through global actions and the overlay window.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onCreate() {
        // The reader is created before anything can call showOverlay.
        settingsReader = new SettingsReader(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        // The bar is removed when the system interrupts feedback.
        removeOverlay();
    }

    @Override
    protected void onServiceConnected() {
        try {
            super.onServiceConnected();
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Inflated with no parent, so the root takes its window size from the WindowManager
            // params set in showOverlay.
            layout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.buttons_layout, null, false);
            back = layout.findViewById(R.id.back);
            home = layout.findViewById(R.id.home_);
            recent = layout.findViewById(R.id.recent);
            more = layout.findViewById(R.id.more);
            back.setOnClickListener(this::onBackClicked);
            home.setOnClickListener(this::onHomeClicked);
            recent.setOnClickListener(this::onRecentClicked);
            more.setOnClickListener(this::showMoreMenu);
            // First draw; failures here, as in showOverlay, lead to the error dialog.
            showOverlay();
        } catch (Exception e) {
            showErrorDialog();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the "stop" action tears the overlay down. Any other intent, including an
        // action-less one or the null intent of a sticky restart, redraws it with the current settings.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals("stop"))
            onDestroy();
        else
            showOverlay();
        return super.onStartCommand(intent, flags, startId);
    }


}
