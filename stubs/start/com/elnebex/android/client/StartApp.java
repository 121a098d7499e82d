// The README's start: Android's part of starting the app, on Robolectric as the host, against the
// service stand-in (stubs/service). It builds the manifest's Application and its MAIN/LAUNCHER
// activity as a phone does, follows the screens the app itself opens, optionally does what a
// person would do (start.signup, start.steps) and writes what the screen shows to target/start/
// (screen.txt with the visible texts, screen.png with the drawn window). It is not a test of any job.
package com.elnebex.android.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnebex.service.CloudService;
import com.elnebex.service.ServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<String> log = new ArrayList<String>();
    /** the back stack: the one on top is shown */
    private final java.util.Deque<Activity> screens = new java.util.ArrayDeque<Activity>();
    private Activity activity;

    @Test
    public void start() throws Exception {
        CloudService service = CloudService.start();
        AndroidHost.installDevice();
        // the person has answered the permission prompts with yes
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        String username = "";
        String signup = System.getProperty("start.signup", "");
        if (!signup.isEmpty()) {
            String[] account = signup.split(":", 2);
            username = new ServiceClient(service).signup(account[0], account[1], "Start User", "0047" + (90000000 + (int) (Math.random() * 9999999)));
            log.add("Signed up on the service: " + account[0] + " is username " + username);
            // start.upload: files the account already holds, "device/mount point/path,..."
            for (String path : System.getProperty("start.upload", "").split(",")) {
                if (!path.trim().isEmpty()) {
                    new ServiceClient(service).upload(username, account[1], "/" + username + "/" + path.trim(), ("the file " + path.trim()).getBytes("UTF-8"));
                    log.add("On the service: " + path.trim());
                }
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ElneBexApp.getAppContext().getPackageName());
        List<ResolveInfo> found = ElneBexApp.getAppContext().getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(ElneBexApp.getAppContext(), found.get(0).activityInfo.name);
        activity = build(launcher);
        follow();
        try {
            for (String step : System.getProperty("start.steps", "").split(";")) {
                step = step.trim().replace("${username}", username);
                // ${code:TO} is the last code the service sent to TO, as a person reads it off the SMS
                java.util.regex.Matcher code = java.util.regex.Pattern.compile("\\$\\{code:([^}]*)\\}").matcher(step);
                step(code.find() ? code.replaceAll(String.valueOf(service.accounts.lastCodeSentTo(code.group(1)))) : step);
            }
        } finally {
            write(new File("target/start"));
        }
    }

    /**
     * "tap ID [N]", "type ID TEXT", "menu ID", "back", "ok" (the shown dialog's OK), "wait SECONDS", "photo NAME" (the camera takes
     * one), "item ID N" (tap row N of a list); ids are the layouts' names.
     */
    private void step(String step) throws Exception {
        if (step.isEmpty()) {
            return;
        }
        log.add("Step: " + step);
        String[] words = step.split(" ", 3);
        if (words[0].equals("tap")) {
            // "tap ID N": the N-th view (from 0) with that id, e.g. the switch of a list's row N
            List<View> found = new ArrayList<View>();
            find(activity.getWindow().getDecorView(), id(words[1]), found, true);
            if (found.isEmpty()) {
                find(activity.getWindow().getDecorView(), id(words[1]), found, false);
            }
            found.get(words.length > 2 ? Integer.parseInt(words[2]) : 0).performClick();
        } else if (words[0].equals("type")) {
            ((TextView) activity.findViewById(id(words[1]))).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("menu")) {
            Shadows.shadowOf(activity).clickMenuItem(id(words[1]));
        } else if (words[0].equals("back")) {
            activity.onBackPressed();
        } else if (words[0].equals("wait")) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            while (System.currentTimeMillis() < end) {
                AndroidHost.pump();
                follow();
                frame();
                Thread.sleep(20);
            }
        } else if (words[0].equals("ok")) {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog instanceof android.app.AlertDialog) {
                ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
        } else if (words[0].equals("photo")) {
            DeviceProvider.addPhoto(activity, words[1], ("a photo called " + words[1]).getBytes("UTF-8"));
        } else if (words[0].equals("item")) {
            android.widget.AbsListView list = (android.widget.AbsListView) activity.findViewById(id(words[1]));
            int position = Integer.parseInt(words[2]);
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
        AndroidHost.pump();
        follow();
        frame();
    }

    /**
     * onScreen: only what the screen shows (a pager's other pages are shown but off the screen).
     */
    private static void find(View view, int id, List<View> found, boolean onScreen) {
        if (!view.isShown() || (onScreen && !onScreen(view))) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found, onScreen);
            }
        }
    }

    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No view id " + name);
        }
        return id;
    }

    /**
     * Opens what the app started: its own screens are built, others (a browser, a chooser) noted.
     */
    private void follow() {
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                screens.push(activity);
                activity = build(next);
            } else {
                log.add("The app opened: " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
            }
        }
        // a screen that closed shows the one below it
        while (activity.isFinishing() && !screens.isEmpty()) {
            activity = screens.pop();
        }
    }

    private static Activity build(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Bitmap screen;

    /**
     * One frame of the display: the window laid out and drawn at 720x1280, which also moves on
     * what animates by scrolling (a pager turning its page).
     */
    private Bitmap frame() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        if (screen == null) {
            screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(screen));
        return screen;
    }

    private void write(File dir) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = frame();
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            for (String line : log) {
                text.println(line);
            }
            text.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            writeTexts(activity.getWindow().getDecorView(), text);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                text.println("Dialog over it:");
                writeTexts(dialog.getWindow().getDecorView(), text);
            }
        }
        System.out.println("The screen is in " + dir.getAbsolutePath() + "/screen.txt and screen.png");
    }

    /**
     * Some of the view lies within the 720x1280 screen (a pager's other pages do not).
     */
    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0] < 720 && at[0] + view.getWidth() > 0 && at[1] < 1280 && at[1] + view.getHeight() > 0;
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (!view.isShown() || !onScreen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
