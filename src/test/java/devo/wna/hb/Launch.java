/*
 * Drives the app through a first launch under Robolectric with native graphics, then saves a
 * picture after each stage through save. The launcher intent starts SplashScreen. The two
 * permissions are then granted, and a pause and resume lets the splash start MainActivity, whose
 * intent is read back and replayed. Last, the accessibility service is connected so that it adds
 * its bar window. The stages must run in this order because each one consumes what the one before
 * produced. The main looper is advanced by fixed spans so that delayed posts have run before each
 * capture.
 */
package devo.wna.hb;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: plays the host's part, as a phone would, and saves a picture of each screen under
 * target/screens. Run by `mvn test -Dtest=Launch`; it asserts nothing and is kept out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone's connections are named WIFI or MOBILE; Robolectric's come without a name.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_WIFI entries become WIFI and every other type becomes MOBILE; the name is a private
        // field, so ReflectionHelpers writes it directly.
        for (NetworkInfo info : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");

        // 1. The home screen starts the launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        ActivityController<SplashScreen> splash =
                Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // One second of looper time lets any delayed status work in the splash run before the
        // capture.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(splash.get().getWindow().getDecorView(), "splash.png");

        // 2. The user grants both permissions in the system's settings and comes back.
        ShadowSettings.setCanDrawOverlays(true);
        // The enabled flag and the "package/class" services entry are read as a pair;
        // MainActivityTest shows that a flag of 0 or a different name counts as not granted.
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "devo.wna.hb/devo.wna.hb.service");
        // Pausing and resuming stands in for returning from the settings screens, and the resume
        // makes the splash check again.
        splash.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The intent the splash started is replayed, so MainActivity receives the same extras a
        // real launch would give it.
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Six seconds covers the five-second interstitial delay that MainActivityTest checks, so
        // the capture comes after the ad.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        save(main.getWindow().getDecorView(), "main.png");

        // 3. The system connects the enabled accessibility service.
        service svc = Robolectric.setupService(service.class);
        // Robolectric does not bind accessibility services, so the connection callback is invoked
        // by hand and the looper is idled for any posted drawing.
        svc.onServiceConnected();
        shadowOf(getMainLooper()).idle();
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        // The last window added is taken as the bar; ServiceTest notes that dialogs and popups are
        // windows too, so this relies on the bar being the most recent.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        save(views.get(views.size() - 1), "overlay.png");
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out has zero width, and createBitmap rejects a zero size, so
        // such a view is measured within 480 by 800 and laid out at its measured size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // ARGB_8888 keeps the alpha channel, so a translucent bar background shows as translucent
        // in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // mkdirs creates target/screens on the first run; PNG is lossless, so the quality of 100
        // has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The absolute path is printed so the test output lists each file it wrote.
        System.out.println(file.getAbsolutePath());
    }
}
