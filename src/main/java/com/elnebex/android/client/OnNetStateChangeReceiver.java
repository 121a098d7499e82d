/*
 * Broadcast receiver tied to one SuperActivity that reacts to the app's network-state broadcast.
 * It reads a state name from the intent extras and routes it. DISCONNECTED and CONNECTED go to the
 * activity's callbacks, and CONNECTED also starts the sync service. ACCOUNT_LOCKED posts a
 * notification, shows a toast and logs the user out. Exceptions from these reactions are logged
 * and not rethrown.
 */
package com.elnebex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Toast;

import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class OnNetStateChangeReceiver extends BroadcastReceiver {

    /**
     * Receives the disconnect and reconnect callbacks and is passed to logOut on an account lock.
     */
    SuperActivity parentActivity;

    public OnNetStateChangeReceiver(SuperActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    private void notifyParentOnDisconnected() {
        parentActivity.onDisconnected();
    }

    private void notifyParentOnReConnected() {
        parentActivity.onReConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored.
        if (!intent.getAction().equals(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT)) {
            return;
        }

        JottaLog.e("NETWORK_CONNECTION_CHANGE_EVENT! parentIsActivity:" + parentActivity);

        String msg = intent.getExtras().getString(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT_MSG);
        JottaLog.e("NETWORK_CONNECTION_CHANGE_EVENT_MSG:" + msg);
        if (msg != null) {
            // The extra must hold the exact name of a States constant; valueOf throws for any
            // other text, and this call sits outside the try blocks.
            NetworkStateReceiver.States state = NetworkStateReceiver.States.valueOf(msg);
            JottaLog.e("NetworkStateReceiver.States state:" + state);

            if (NetworkStateReceiver.States.DISCONNECTED.equals(state)) {
                try {
                    notifyParentOnDisconnected();
                } catch (WindowManager.BadTokenException e) {
                    JottaLog.ex(e);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            } else if (NetworkStateReceiver.States.CONNECTED.equals(state)) {
                try {
                    // The service starts before the callback, so a failing callback does not keep
                    // sync from resuming.
                    SyncronizeService2.startServiceIfNotRunning();
                    notifyParentOnReConnected();

                } catch (WindowManager.BadTokenException e) {
                    JottaLog.ex(e);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            } else if (NetworkStateReceiver.States.NO_MORE_SPACE.equals(state)) {
                // Not handled
            } else if (NetworkStateReceiver.States.ACCOUNT_LOCKED.equals(state)) {
                try {
                    // The notification and toast go out before logOut runs; the toast uses the
                    // receiver's context and the logout uses the stored activity.
                    SyncNotificationManager.notifyAccountLocked();
                    Toast.makeText(context, StringUtil.getString(R.string.account_locked_msg), Toast.LENGTH_LONG).show();
                    Utility.logOut(parentActivity);
                } catch (WindowManager.BadTokenException e) {
                    JottaLog.ex(e);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            }
        }
    }
}
