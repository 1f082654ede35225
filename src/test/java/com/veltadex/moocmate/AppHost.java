/*
 * Drives the app's real screens under Robolectric for tests, and launch starts the server before
 * anything else. Each started activity is kept with its controller in a map, so follow can destroy
 * a finished activity and recreate can rebuild one; launch clears that map. run and runUntil move
 * the main looper on in 50 ms steps, with a short real sleep between steps so background network
 * threads also get time. signIn and enterCode chain these steps into the sign-in flow.
 */
package com.veltadex.moocmate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way its host does: the launcher activity from the manifest, the real
 * MoocMate application, and the stand-in server in stubs/ behind the app's HTTP(S).
 */
public final class AppHost {

    private static StubServer server;

    /**
     * Maps each started activity to its controller; follow and recreate look activities up here,
     * so only activities started through this class can be passed to them.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    private AppHost() {
    }

    /** Starts the stand-in server once per JVM on a free port and points the app at it. */
    public static synchronized StubServer server() {
        // Synchronized, so concurrent first calls still start a single server; the client is
        // configured before any caller gets the server.
        if (server == null) {
            server = StubServer.start(0);
            StubServer.configureClient(server);
        }
        return server;
    }

    /** Resolves the manifest's LAUNCHER activity and starts it. */
    public static Activity launch() throws Exception {
        server();
        // Clearing the map drops the controllers from an earlier launch without destroying their
        // activities.
        controllers.clear();
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // The manifest gives the class as a name, so it is loaded by that name.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return start(cls, main);
    }

    /**
     * Signs in with a Veltadex account from the splash screen (see enterCode: nothing renders the
     * provider's page here, so its redirect goes through the fragment's own WebViewClient).
     * Returns the activity the splash went on to.
     */
    public static Activity signIn(String account) throws Exception {
        final Activity splash = enterCode(account);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the started intent in place, so follow can still consume it.
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        return follow(splash);
    }

    /**
     * From the launched splash screen, the Veltadex sign-in button, then the provider's page
     * reaching the redirect address with a code for the account. Returns the splash activity.
     */
    public static Activity enterCode(String account) throws Exception {
        Activity splash = launch();
        // App time lets the splash's posted work run before the button is clicked, and the 500 ms
        // after the click lets the web page view appear.
        run(2000);
        splash.findViewById(R.id.login_from_veltadex).performClick();
        run(500);
        WebView page = (WebView) splash.findViewById(R.id.web_view);
        // Calling the client's onPageFinished directly with the redirect address, carrying the
        // account as the code, plays the part of the provider's page finishing.
        shadowOf(page).getWebViewClient().onPageFinished(page,
                "http://www.mobile-app.example/mobile-loading.html?code=" + account);
        return splash;
    }

    /**
     * Starts the activity that the given one started last, if any; the given one is destroyed
     * if it finished itself, as the host would.
     */
    public static Activity follow(Activity from) {
        // This call consumes the intent, so a second follow without a new start returns null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity started = start(cls, next);
            if (from.isFinishing()) {
                // The finished activity is taken out of the map and through pause, stop and
                // destroy.
                controllers.remove(from).pause().stop().destroy();
            }
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recreates the activity with its saved state, as a configuration change does; returns the new one. */
    public static Activity recreate(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        controller.recreate();
        // The map is keyed again because recreate produces a new activity instance.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** How many fragments of the given class the activity's fragment manager holds. */
    public static int fragments(Activity activity, Class<?> type) {
        int count = 0;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            count += type.isInstance(fragment) ? 1 : 0;
        }
        return count;
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Lets posted work and the network run for the given time of the app's clock. */
    public static void run(long millis) {
        // The loop includes both ends, so run(2000) takes 41 steps: 2050 ms of looper time plus
        // about 410 ms of real sleep.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
    }

    /** Lets posted work and the network run until done answers true (at most 15 s). */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        // The limit is wall-clock time, not looper time, and done is checked before each step, so
        // a condition that is already true costs no step.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts shown on the activity's screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view skips its whole subtree; isShown also needs every ancestor to be visible.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses count too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
