/*
 * Base activity for screens that need a logged-in user. On create and on every resume it sends the
 * user to onboarding when the token is logged out and no credentials are stored. It registers a
 * network-change receiver and an auth-error receiver on the application context. Disconnects show
 * a blocking lightbox dialog and reconnects dismiss it, and subclasses react through
 * `_onReConnected` and `_onDisconnected`. Static helpers open the upgrade web page and show an
 * out-of-storage dialog.
 */
package com.elnebex.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.elnebex.android.client.OnNetStateChangeReceiver;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backend.jfs.tasks.GetAuthTokenTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.onboarding.OnboardingActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.utility.IntercomUtil;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public abstract class SuperActivity extends AppCompatActivity {
    public static final String TAG = "SuperActivity";
    private final BroadcastReceiver onNetStateChangeListener = new OnNetStateChangeReceiver(this);
    /**
     * Also checks the action before redirecting, so only the auth-error signal sends the user to
     * onboarding.
     */
    public final BroadcastReceiver onAuthErrorKillMeSignalReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SyncConstants.AUTH_ERROR_KILL_ACTIVITY)) {
                OnboardingActivity.startFromActivity(SuperActivity.this);
            }
        }
    };
    private Dialog noNetConnectionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JottaLog.d("onCreate()");
        super.onCreate(savedInstanceState);
        // Returning here skips receiver registration, so a later `unRegisterAllReceivers` finds
        // nothing registered.
        if (needsLogin()) {
            OnboardingActivity.startFromActivity(this);
            return;
        }
        // Both receivers are registered on the application context, so they stay registered until
        // `unRegisterAllReceivers` runs.
        getApplicationContext().registerReceiver(this.onNetStateChangeListener, new IntentFilter(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT));
        getApplicationContext().registerReceiver(this.onAuthErrorKillMeSignalReceiver, new IntentFilter(SyncConstants.AUTH_ERROR_KILL_ACTIVITY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Checking again on each resume catches a logout that happened while paused; otherwise the
        // Intercom session is logged in.
        if (needsLogin()) {
            OnboardingActivity.startFromActivity(this);
        } else {
            IntercomUtil.login(this);
        }
    }

    protected boolean needsLogin() {
        // Both conditions must hold: a logged-out token alone still counts as logged in if a
        // username and password are saved.
        return TokenManager.getInstance().isLoggedOut() && !SettingManager.getInstance().hasUsernameAndPassword();
    }

    public void unRegisterAllReceivers() {
        // Android throws when unregistering a receiver that is not registered, for example after
        // the early return in `onCreate` or on a second call. The catch logs it, but if the first
        // call throws, the second receiver is not unregistered.
        try {
            getApplicationContext().unregisterReceiver(this.onNetStateChangeListener);
            getApplicationContext().unregisterReceiver(this.onAuthErrorKillMeSignalReceiver);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * The dialog is dismissed before the subclass hook runs.
     */
    public void onReConnected() {
        dismissNoNetDialog();
        _onReConnected();
    }

    protected abstract void _onReConnected();

    public void onDisconnected() {
        showNoNetConDialog();
        _onDisconnected();
    }

    protected abstract void _onDisconnected();

    /**
     * On a non-null token the link gets URI-encoded username and token parameters. For example, a
     * username of "a b" becomes "a%20b". Without a token the bare upgrade link opens. "?" is
     * appended directly to the stored link.
     */
    public static void requestAuthTokenAndOpenUpgradeWebPage(Context activity) {
        new GetAuthTokenTask() {
            protected void onPostExecute(String infoText) {
                if (infoText != null) {
                    String upgradeLink = SettingManager.getInstance().getUpgradeLink();
                    String username = SettingManager.getInstance().getUsername();
                    String browserUpgradeToken = infoText;
                    upgradeLink = upgradeLink + "?username=" + Uri.encode(username) + "&token=" + Uri.encode(browserUpgradeToken);
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(upgradeLink));
                    activity.startActivity(i);
                    return;
                }
                String upgradeLink = SettingManager.getInstance().getUpgradeLink();
                Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse(upgradeLink));
                activity.startActivity(i);
            }
        }.execute(new Void[0]);
    }

    public static void showNoMoreSpaceDialog(Context activity) {
        // The dialog cannot be cancelled by back or outside touch; a button must be chosen, and
        // the close button has no listener beyond the default dismiss.
        new AlertDialog.Builder(activity).setTitle(StringUtil.getString(R.string.account_insufficient_storage_title)).setMessage(StringUtil.getString(R.string.account_insufficient_storage_text)).setCancelable(false).setPositiveButton(StringUtil.getString(R.string.max_devices_upgrade), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestAuthTokenAndOpenUpgradeWebPage(activity);

            }
        }).setNegativeButton(StringUtil.getString(R.string.alert_close_button), null).show();
    }

    public void showNoNetConDialog() {
        String text = StringUtil.getString(R.string.no_net_connection_warning);
        // A new dialog is built only when none is visible, so repeated disconnects do not stack
        // dialogs.
        if (noNetConnectionDialog == null || !noNetConnectionDialog.isShowing()) {
            noNetConnectionDialog = new Dialog(this, R.style.lightbox_dialog) {
                @Override
                public void onBackPressed() {
                    JottaLog.e("NO NO!");
                }
            };
            noNetConnectionDialog.setContentView(R.layout.lightbox_dialog);
            ((TextView)noNetConnectionDialog.findViewById(R.id.dialogText)).setText(text);
            Utility.showDialogSafe(noNetConnectionDialog);
        }
    }

    public void dismissNoNetDialog() {
        if (noNetConnectionDialog != null) {
            Utility.dismissDialogSafe(noNetConnectionDialog);
            // Clearing the field makes the next disconnect build a fresh dialog.
            noNetConnectionDialog = null;
        }
    }
}
