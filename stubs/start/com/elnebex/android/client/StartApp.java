// The README's start: Android's part of starting the app, on Robolectric as the host, against the
// service stand-in (stubs/service). It builds the manifest's Application and its MAIN/LAUNCHER
// activity as a phone does, follows the screens the app itself opens, optionally does what a
// person would do (start.signup, start.steps) and writes what the screen shows to target/start/
// (screen.txt with the visible texts, screen.png with the drawn window). It is not a test of any job.
package com.elnebex.android.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnebex.service.Accounts;
import com.elnebex.service.CloudService;
import com.elnebex.service.ServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<String> log = new ArrayList<String>();
    private CloudService service;
    private String username = "";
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
        this.service = service;
        String signup = System.getProperty("start.signup", "");
        if (!signup.isEmpty()) {
            // EMAIL:PASSWORD[:NUMBER], the number as 00<country><number>
            String[] account = signup.split(":", 3);
            String number = account.length > 2 ? account[2] : "0047" + (90000000 + (int) (Math.random() * 9999999));
            username = new ServiceClient(service).signup(account[0], account[1], "Start User", number);
            log.add("Signed up on the service: " + account[0] + " is username " + username + ", phone number " + number);
            // start.upload: files the account already holds, "device/mount point/path[=FILE],..."
            for (String path : System.getProperty("start.upload", "").split(",")) {
                if (!path.trim().isEmpty()) {
                    String name = path.trim().split("=", 2)[0];
                    new ServiceClient(service).upload(username, account[1], "/" + username + "/" + name, content(path.trim(), "the file "));
                    log.add("On the service: " + name);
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
     * "tap ID [N]", "hold ID [N]" (a long press), "type ID TEXT", "menu ID", "back", "ok" (the shown dialog's OK),
     * "wait SECONDS", "photo NAME[=FILE]", "video NAME[=FILE]", "audio NAME[=FILE]", "contact NAME NUMBER", "item ID N"
     * (tap row N of a list), "network none|wifi|mobile", "account otp|locked|full|devices N"; ids are the layouts' names.
     */
    private void step(String step) throws Exception {
        if (step.isEmpty()) {
            return;
        }
        log.add("Step: " + step);
        String[] words = step.split(" ", 3);
        if (words[0].equals("tap")) {
            view(words).performClick();
        } else if (words[0].equals("hold")) {
            view(words).performLongClick();
        } else if (words[0].equals("type")) {
            ((TextView) view(new String[]{"type", words[1]})).setText(words.length > 2 ? words[2] : "");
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
            android.app.Dialog dialog = dialog();
            if (dialog instanceof android.app.AlertDialog) {
                ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
        } else if (words[0].equals("photo")) {
            DeviceProvider.addPhoto(activity, words[1].split("=", 2)[0], content(words[1], "a photo called "));
        } else if (words[0].equals("video")) {
            DeviceProvider.addMedia(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/" + words[1].split("=", 2)[0], content(words[1], "a video called "));
        } else if (words[0].equals("audio")) {
            DeviceProvider.addMedia(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/" + words[1].split("=", 2)[0], content(words[1], "a song called "));
        } else if (words[0].equals("contact")) {
            // the name may have spaces: the number is the last word
            String contact = step.substring("contact ".length());
            DeviceProvider.addContact(activity, contact.substring(0, contact.lastIndexOf(' ')), contact.substring(contact.lastIndexOf(' ') + 1));
        } else if (words[0].equals("item")) {
            android.widget.AbsListView list = (android.widget.AbsListView) activity.findViewById(id(words[1]));
            int position = Integer.parseInt(words[2]);
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        } else if (words[0].equals("network")) {
            AndroidHost.setNetwork(words[1].equals("none") ? -1 : words[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        } else if (words[0].equals("account")) {
            // what the account holder or the service does to the signed-up account
            Accounts.Account account = service.accounts.get(username);
            if (words[1].equals("otp")) {
                account.oneTimeCodes = true;
            } else if (words[1].equals("locked")) {
                account.locked = true;
            } else if (words[1].equals("full")) {
                account.capacity = 0;
            } else if (words[1].equals("devices")) {
                account.maxMobileDevices = Long.parseLong(words[2]);
            } else {
                throw new IllegalArgumentException("Unknown step: " + step);
            }
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
        AndroidHost.pump();
        follow();
        frame();
    }

    /**
     * "NAME=FILE": the bytes of the file on this machine; "NAME": a line of text naming it.
     */
    private static byte[] content(String spec, String text) throws java.io.IOException {
        String[] parts = spec.split("=", 2);
        return parts.length > 1 ? java.nio.file.Files.readAllBytes(new File(parts[1]).toPath()) : (text + parts[0]).getBytes("UTF-8");
    }

    /**
     * words[1] is the id, words[2] (from 0) which of the shown views with it: in the dialog over the
     * screen first, then on the screen; a menu entry of the action mode counts by its item id.
     */
    private View view(String[] words) {
        List<View> found = new ArrayList<View>();
        android.app.Dialog dialog = dialog();
        for (boolean onScreen : new boolean[]{true, false}) {
            if (found.isEmpty() && dialog != null) {
                find(dialog.getWindow().getDecorView(), id(words[1]), found, onScreen);
            }
            if (found.isEmpty()) {
                find(activity.getWindow().getDecorView(), id(words[1]), found, onScreen);
            }
        }
        int n = words.length > 2 ? Integer.parseInt(words[2]) : 0;
        if (found.size() <= n) {
            throw new IllegalArgumentException("No shown view " + words[1] + " " + n);
        }
        return found.get(n);
    }

    /**
     * The dialog shown over the screen, or null (a screen below keeps its own dialog hidden with it).
     */
    private android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return dialog != null && dialog.isShowing() && owner == activity ? dialog : null;
    }

    /**
     * onScreen: only what the screen shows (a pager's other pages are shown but off the screen).
     */
    private static void find(View view, int id, List<View> found, boolean onScreen) {
        if (!view.isShown() || (onScreen && !onScreen(view))) {
            return;
        }
        if (view.getId() == id || (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == id)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found, onScreen);
            }
        }
    }

    /**
     * A layout's id, or "android:NAME" for the platform's (a dialog's buttons: android:button1, 2, 3).
     */
    private int id(String name) {
        int id = name.startsWith("android:") ? activity.getResources().getIdentifier(name.substring(8), "id", "android")
                : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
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
                // the whole address, and for a chooser the address or text it offers
                Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                log.add("The app opened: " + next + (next.getData() != null ? " " + next.getDataString() : "")
                        + (next.getExtras() != null ? " " + next.getExtras() : "")
                        + (inner != null && inner.getData() != null ? " offering " + inner.getDataString() : "")
                        + (inner != null && inner.hasExtra(Intent.EXTRA_TEXT) ? " text: " + inner.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim() : ""));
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
            android.app.Dialog dialog = dialog();
            if (dialog != null) {
                text.println("Dialog over it:");
                writeTexts(dialog.getWindow().getDecorView(), text);
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                text.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            }
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : Shadows.shadowOf(notifications).getAllNotifications()) {
                text.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            text.println("On the phone:");
            writeFiles(android.os.Environment.getExternalStorageDirectory(), new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex"), text);
            try (Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                while (phones.moveToNext()) {
                    text.println("[contact] " + phones.getString(0) + " " + phones.getString(1));
                }
            }
            text.println("Uploads the service received: " + service.files.uploads);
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

    /**
     * The files below the folder, by their path from the SD card's root, and their sizes.
     */
    private static void writeFiles(File card, File file, PrintWriter out) {
        if (file.isFile()) {
            out.println("[file] " + card.toURI().relativize(file.toURI()).getPath() + " " + file.length() + " bytes");
        }
        File[] children = file.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) {
                writeFiles(card, child, out);
            }
        }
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
