package com.elnebex.android.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elnebex.android.client.onboarding.login.LoginTask;
import com.elnebex.service.CloudService;
import com.elnebex.service.ServiceClient;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;

/**
 * What the tests share: the service stand-in, accounts made through its own calls, and a user's
 * hands on the screen.
 */
public class TestApp {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    public static final String PASSWORD = "secret123";

    /**
     * The app's process ends with each test, as on a phone, so its image loader lets go of this
     * phone's receivers before the next test's app starts.
     */
    public static void processEnds() {
        com.elnebex.android.client.utility.PicassoHelper.getPicasso().shutdown();
    }

    public static CloudService service() {
        java.util.logging.Logger.getLogger("okhttp3").setLevel(java.util.logging.Level.WARNING);
        return CloudService.start();
    }

    /**
     * A new account, signed up on the service with its own phone number; returns the username.
     */
    public static String newAccount(String number) throws Exception {
        return new ServiceClient(service()).signup("user" + NEXT.incrementAndGet() + "@example.com", PASSWORD, "Test User", number);
    }

    public static final String[] STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A new account, logged in through the app on a phone (SD card, media, contacts, Wi-Fi) that
     * has granted these permissions; returns the username.
     */
    public static String loggedInOnThePhone(String... permissions) throws Exception {
        AndroidHost.installDevice();
        Shadows.shadowOf((android.app.Application) ElneBexApp.getAppContext()).grantPermissions(permissions);
        return logIn(newAccount(newNumber()));
    }

    /**
     * Logs in through the app's LoginTask; returns the username.
     */
    public static String logIn(String username) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        new LoginTask(username, PASSWORD, null, new LoginTask.Callback() {
            @Override
            public void onLogin(boolean loginValid) {
                done.set(loginValid);
            }

            @Override
            public void onOTPNeeded() {
            }
        }).execute();
        waitFor("the login", done::get);
        return username;
    }

    public static String newNumber() {
        return "0047" + (40000000 + NEXT.incrementAndGet());
    }

    /**
     * Runs the main looper and the started services, and waits for background work until the condition holds (30 s at most).
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.pump();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The activity the app started last, built as a phone would (the started list is the
     * application's: earlier starts are dropped).
     */
    public static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = lastStarted(from);
        if (intent == null) {
            return null;
        }
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity the app started last, or null; the ones started before it are dropped.
     */
    public static Intent lastStarted(Activity from) {
        Intent last = null;
        for (Intent next; (next = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The shown view whose text is exactly this (a row's title, a menu entry, a button).
     */
    public static View shown(Activity activity, String text) {
        java.util.List<View> found = new java.util.ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /**
     * The message of the dialog shown last, or null when none is showing.
     */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The app has posted a notification with this title.
     */
    public static boolean notified(String title) {
        android.app.NotificationManager manager = (android.app.NotificationManager) ElneBexApp.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
