// Stand-in for the part of Android that runs an app's services, which Robolectric records but
// does not run: each service the app starts is created and given the start command on the main
// thread, as the system would; one that stops (itself or by stopService) is destroyed. The
// running ones are what ActivityManager.getRunningServices reports.
package com.elnebex.android.client;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AndroidHost {

    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();
    private static int startId;
    private static Application app;
    private static long lastPump;

    /**
     * The phone as the app finds it: its SD card mounted with room on it, its media and contacts
     * (DeviceProvider), on Wi-Fi.
     */
    public static void installDevice() {
        // the card is mounted from the start (EnvironmentShadow): a 16 GB card with 8 GB free, in 4 kB blocks
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        DeviceProvider.install();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Puts the phone on a network of the type (-1: none) and tells the app as Android does.
     */
    public static void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs what the app asked of the system since the last call, and the main looper.
     */
    public static synchronized void pump() {
        // Robolectric's clock stands still unless moved: it follows the real time, as a phone's does
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(lastPump == 0 ? 0 : Math.max(0, now - lastPump), java.util.concurrent.TimeUnit.MILLISECONDS);
        lastPump = now;
        if (app != RuntimeEnvironment.getApplication()) {
            // a new application (the next test): the old one's services are gone with it
            running.clear();
            app = RuntimeEnvironment.getApplication();
        }
        ShadowApplication shadow = Shadows.shadowOf(app);
        for (Intent stopped; (stopped = shadow.getNextStoppedService()) != null; ) {
            destroy(stopped.getComponent().getClassName());
        }
        for (String name : new ArrayList<String>(running.keySet())) {
            if (Shadows.shadowOf(running.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        for (Intent started; (started = shadow.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(started).startCommand(0, ++startId);
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        ShadowLooper.idleMainLooper();
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}
