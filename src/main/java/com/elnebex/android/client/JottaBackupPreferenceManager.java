/*
 * Stores per-type auto-backup switches (contacts, images, audio, video) as booleans in the default
 * shared preferences, keyed by a sync action plus a type constant. A lazily created singleton
 * holds the preferences, so MyApplicationAbstract.init must have stored the app context before the
 * first instance() call. The static enable and disable methods write the BACKUP flag in a
 * background task and wait half a second. When the task finishes, they either tell the sync queue
 * about the change or stop uploads of that type. isAutoStore and hasAnySyncEnabled read the same
 * BACKUP flags back.
 */
package com.elnebex.android.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.concurrent.TimeUnit;

public class JottaBackupPreferenceManager {

    /**
     * Key suffixes; the action's string form is placed in front, so each action keeps its own flag
     * per type, e.g. images under BACKUP are read from action + "AUTO_STORE_IMAGES".
     */
    private static final String AUTO_STORE_AUDIO = "AUTO_STORE_AUDIO";
    private static final String AUTO_STORE_CONTACTS = "AUTO_STORE_CONTACTS";
    private static final String AUTO_STORE_IMAGES = "AUTO_STORE_IMAGES";
    private static final String AUTO_STORE_VIDEO = "AUTO_STORE_VIDEO";
    private static final String AUTO_STORE_SMS = "AUTO_STORE_SMS";
    private static final String AUTO_STORE_MMS = "AUTO_STORE_MMS";

    /**
     * Created on the first instance() call and reused afterwards.
     */
    private static JottaBackupPreferenceManager instance = null;

    private SharedPreferences prefs = null;

    public static JottaBackupPreferenceManager instance() {
        if (instance == null) {
            instance = new JottaBackupPreferenceManager();
        }
        return instance;
    }

    /**
     * Reads the context stored by MyApplicationAbstract.init; the preferences object is kept for
     * the life of the singleton.
     */
    private JottaBackupPreferenceManager() {
        Context appContext = MyApplicationAbstract.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Returns false when the key was never written, through DEFAULT_AUTOSTORE_CONTACTS.
     */
    public boolean getAutoStoreContacts(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_CONTACTS, DEFAULT_AUTOSTORE_CONTACTS);
    }

    /**
     * Every setter follows this pattern: put one boolean, then hand the editor to
     * saveEditorValues.
     */
    public void setAutoStoreContacts(SyncAction action, boolean payLoad) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_CONTACTS, payLoad);

        saveEditorValues(editor);
    }

    public boolean getAutoStoreImages(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_IMAGES, DEFAULT_AUTOSTORE_IMAGES);
    }

    private static final boolean DEFAULT_AUTOSTORE_IMAGES = false;

    public void setAutoStoreImages(SyncAction action, boolean payLoad) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_IMAGES, payLoad);
        saveEditorValues(editor);
    }

    public boolean getAutoStoreAudio(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_AUDIO, DEFAULT_AUTOSTORE_AUDIO);
    }

    private static final boolean DEFAULT_AUTOSTORE_AUDIO = false;

    public void setAutoStoreAudio(SyncAction action, boolean payLoad) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_AUDIO, payLoad);
        saveEditorValues(editor);
    }

    public boolean getAutoStoreVideo(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_VIDEO, DEFAULT_AUTOSTORE_VIDEO);
    }

    private static final boolean DEFAULT_AUTOSTORE_VIDEO = false;

    public void setAutoStoreVideo(SyncAction action, boolean payLoad) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_VIDEO, payLoad);
        saveEditorValues(editor);
    }

    private static final boolean DEFAULT_AUTOSTORE_SMS = false;

    private static final boolean DEFAULT_AUTOSTORE_MMS = false;

    private static final boolean DEFAULT_AUTOSTORE_CONTACTS = false;

    /**
     * Single place where every setter commits; apply updates the in-memory values at once, writes
     * to disk asynchronously and reports no failure.
     */
    private void saveEditorValues(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /**
     * Enables auto store for the given type in the background, then notifies the sync queue and
     * shows a one-time warning if uploads are only allowed over Wi-Fi.
     */
    public static void enableAutoStore(final SyncType syncType, final Context context) {
        // The background step writes the flag, then sleeps 500 ms before onPostExecute runs; an
        // interrupted sleep is only logged, and the flag has already been written by then.
        new JottaAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    setAutoStore(syncType, true);
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    JottaLog.ex(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after the background write, so the queue is notified only once the flag is
                // already set.
                SyncQueueNotifierService.notifyDataTypeChanged(syncType);
                
                // Warns only when uploads are blocked right now and the Wi-Fi-only setting is on;
                // the dialog appears once, because the flag is stored right after showing it.
                if (!NetworkStateReceiver.isUploadAllowed() && NetworkStateReceiver.onlyWifiUploadIsAllowed()) {
                    if (!SettingManager.getInstance().hasShownNo3GSyncDialog()) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(StringUtil.getString(R.string.cant_sync_no_3g_only_wifi_title));
                        alertDialog.setMessage(StringUtil.getString(R.string.cant_sync_no_3g_only_wifi));
                        alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                        alertDialog.setCancelable(true);
                        Utility.showDialogSafe(alertDialog);

                        SettingManager.getInstance().setHasShownNo3GSyncDialog(true);
                    }
                }
            }
        }.execute((Void) null);
    }

    public static void disableAutoStore(final SyncType syncType) {

        // Mirrors enableAutoStore: clears the flag in the background, then removes and stops
        // uploads of that type in onPostExecute.
        new JottaAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    setAutoStore(syncType, false);
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    JottaLog.ex(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                UploadQueueProducerService.removeAndStopCurrentUploads(syncType);
            }
        }.execute((Void) null);

    }

    /**
     * Only these four types map to a flag; any other SyncType, such as UPLOADS, is ignored. It
     * always writes the BACKUP action's key.
     */
    private static void setAutoStore(SyncType syncType, boolean enabled) {
        if (syncType.equals(SyncType.CONTACTS)) {
            instance().setAutoStoreContacts(SyncAction.BACKUP, enabled);
        } else if (syncType.equals(SyncType.IMAGE)) {
            instance().setAutoStoreImages(SyncAction.BACKUP, enabled);
        } else if (syncType.equals(SyncType.AUDIO)) {
            instance().setAutoStoreAudio(SyncAction.BACKUP, enabled);
        } else if (syncType.equals(SyncType.VIDEO)) {
            instance().setAutoStoreVideo(SyncAction.BACKUP, enabled);
        }
    }

    /**
     * Writes directly on the calling thread, unlike disableAutoStore, and neither notifies the
     * queue nor stops uploads.
     */
    public static void disableAllAutoStoreTypes() {
        setAutoStore(SyncType.AUDIO, false);
        setAutoStore(SyncType.VIDEO, false);
        setAutoStore(SyncType.IMAGE, false);
        setAutoStore(SyncType.CONTACTS, false);
    }

    /**
     * UPLOADS counts as always enabled; any type with no flag and no case here returns false.
     */
    public static boolean isAutoStore(SyncType syncType) {
        if (syncType.equals(SyncType.CONTACTS)) {
            return instance().getAutoStoreContacts(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.IMAGE)) {
            return instance().getAutoStoreImages(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.AUDIO)) {
            return instance().getAutoStoreAudio(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.VIDEO)) {
            return instance().getAutoStoreVideo(SyncAction.BACKUP);
        } else if (syncType.equals(SyncType.UPLOADS)) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first enabled type in SyncType.ALL_SELECTABLE; an empty list gives false.
     */
    public static boolean hasAnySyncEnabled() {
        boolean hasAnySyncEnabled = false;
        for (SyncType syncType : SyncType.ALL_SELECTABLE) {
            if (JottaBackupPreferenceManager.isAutoStore(syncType)) {
                hasAnySyncEnabled = true;
                break;
            }
        }
        return hasAnySyncEnabled;
    }

}
