/*
 * A started service that registers eight content observers on a dedicated thread with its own
 * Looper, so onChange callbacks are dispatched there instead of on the main thread. The observers
 * cover contacts (two URIs) and internal and external images, audio and video. On Android O and
 * later the service first promotes itself to the foreground with a sync notification. Each
 * observer is kept in a field so that onDestroy can unregister whichever ones were created.
 * START_STICKY asks the system to recreate the service after its process is killed.
 */
package com.elnebex.android.client.contentobserver;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;

public class ContentObserverService extends Service {


    /**
     * Contacts are watched at two URIs, Data and RawContacts, so two instances of the same
     * observer class are held.
     */
    ContactContentObserver contactObs;
    ContactContentObserver contactObs2;
    ImageContentObserver imageInt;
    ImageContentObserver imageExt;
    VideoContentObserver videoInt;
    VideoContentObserver videoExt;
    AudioContentObserver audioInt;
    AudioContentObserver audioExt;

    public ContentObserverService() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        JottaLog.d("Service started");
        // With START_STICKY the system restarts the service after a kill and may pass a null
        // intent; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        JottaLog.d("onCreate");
        super.onCreate();
        // From Android O, a service started from the background must call startForeground soon
        // after starting. The notification id passed must be nonzero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon)
                    .setContentTitle(getApplication().getString(R.string.app_name))
                    .setContentText(getApplication().getString(R.string.syncing_notification)).build();
            startForeground(1, notification);
        }
        new Thread() {
            @Override
            public void run() {
                // The observers are delivered on this thread's own looper
                try {
                    // This call must come before any new Handler(): Handler() binds to the current
                    // thread's Looper and throws if there is none.
                    Looper.prepare();

                    contactObs = new ContactContentObserver(new Handler());
                    // notifyForDescendants is true for both contact URIs, so changes reported on
                    // child URIs also fire. The media observers below pass false and react only to
                    // their exact collection URI.
                    getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true,
                            contactObs);
                    contactObs2 = new ContactContentObserver(new Handler());
                    getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true,
                            contactObs2);

                    imageExt = new ImageContentObserver(new Handler());
                    getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            false, imageExt);
                    imageInt = new ImageContentObserver(new Handler());
                    getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                            false, imageInt);

                    audioExt = new AudioContentObserver(new Handler());
                    getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            false, audioExt);
                    audioInt = new AudioContentObserver(new Handler());
                    getContentResolver().registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            false, audioInt);

                    videoExt = new VideoContentObserver(new Handler());
                    getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            false, videoExt);
                    videoInt = new VideoContentObserver(new Handler());
                    getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                            false, videoInt);

                    // This call blocks for the life of the thread, dispatching the observers'
                    // onChange callbacks.
                    Looper.loop();
                } catch (Exception e) {
                    // If registration fails partway, the observers already assigned stay in their
                    // fields and are still unregistered in onDestroy.
                    JottaLog.ex(e);
                }
            }

        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JottaLog.d("Service stopped");
        // The null checks cover onDestroy running before the background thread has assigned a
        // field, or after that thread failed partway.
        if (contactObs != null) getContentResolver().unregisterContentObserver(contactObs);
        if (contactObs2 != null) getContentResolver().unregisterContentObserver(contactObs2);
        if (imageInt != null) getContentResolver().unregisterContentObserver(imageInt);
        if (imageExt != null) getContentResolver().unregisterContentObserver(imageExt);
        if (audioInt != null) getContentResolver().unregisterContentObserver(audioInt);
        if (audioExt != null) getContentResolver().unregisterContentObserver(audioExt);
        if (videoInt != null) getContentResolver().unregisterContentObserver(videoInt);
        if (videoExt != null) getContentResolver().unregisterContentObserver(videoExt);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

}
