/*
 * Main screen. After a login check, it restores a pending permission task, inflates the layout and
 * binds views, wires two buttons that open outside pages, may move to the restore or wizard
 * screens, and initializes configuration and the database. The options menu either swaps
 * file-browser fragments into one container tagged CURRENT_FRAGMENT or starts the backup, restore
 * and settings activities. Back presses go to that fragment first. A download waiting for storage
 * permission is kept in permissionTask, saved across recreation, and run when request 2301 comes
 * back granted.
 */
package com.elnebex.android.client.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.browse.FileBrowserUtils;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingsActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.sync.SyncronizeService2;

public class MainActivity extends SuperActivity {
    public static final String TAG = MainActivity.class.getSimpleName();
    private static final String PERMISSIONS_TASK_KEY = "permissions_task_key";

    private FileBrowserUtils.PermissionsCallback permissionTask;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.playStoreButton)
    Button playStoreButton;
    @BindView(R.id.readMoreButton)
    TextView readMoreButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        // When needsLogin returns true, onCreate ends before the layout is set or views bound.
        // onResume returns on the same check.
        if (needsLogin()) {
            return;
        }

        if (savedInstanceState != null) {
            // Brings back the callback stored by onSaveInstanceState, so a permission result that
            // arrives after recreation can still start the download.
            permissionTask = savedInstanceState.getParcelable(PERMISSIONS_TASK_KEY);
        }


        setContentView(R.layout.activity_main);
        // Must follow setContentView, because the binder finds the annotated views in the inflated
        // layout.
        ButterKnife.bind(this);



        playStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String appPackageName = getString(R.string.sister_package);
                try {
                    // Tries the store app's scheme first. If no app handles it,
                    // ActivityNotFoundException sends the user to the store's web page with the
                    // same package id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }


            }
        });

        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.blog_link))));
            }
        });

        setSupportActionBar(toolbar);
        this.setTitle(R.string.app_name);

        // open the restore screen if a restore is ongoing
        gotoRestoreActivityIfOngoingRestore();

        // show the wizard so the user will configure the app
        showWizardIfNotShown();

        // DO INITIALIZATION OF THE APP
        initApp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(PERMISSIONS_TASK_KEY, permissionTask);
        // The task is stored before super saves, so both end up in the same bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (needsLogin()) {
            return;
        }
        // Runs on each resume, so returning from the top can move to an active sync or restore
        // screen before the no-space dialog is checked.
        checkAndChangeToActiveSyncActivity();
        gotoRestoreActivityIfOngoingRestore();
        showNoMoreSpaceDialogFromExtra();
    }

    @Override
    protected void _onDisconnected() {

        // do nothing

    }

    @Override
    protected void _onReConnected() {

        // do nothing

    }

    private void initApp() {
        Configuration.prepareConfiguration(this);

        DataAccess.getInstance().initializeDatabase(this);

        DataAccess.getInstance().initializeDatabase(MyApplicationAbstract.getAppContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_files:
                // Both file entries replace the single container. Files starts at JFS.userUrl(),
                // and trash starts at ServerPath.trash().
                showFragment(FileBrowserContainerFragment.newInstance(getString(R.string.menu_files), JFS.userUrl()));
                return true;
            case R.id.menu_trash:
                showFragment(FileBrowserContainerFragment.newInstance(getString(R.string.menu_trash), ServerPath.trash()));
                return true;
            case R.id.menu_backup:
                startActivity(new Intent(this, SyncronizeActivity.class));
                return true;
            case R.id.menu_restore:
                startActivity(new Intent(this, RestoreDeviceListActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment currentFragment = this.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
        // Super runs when there is no current fragment, when it does not implement
        // BackPressedHandler, or when its handler returns false.
        if ((!(currentFragment instanceof BackPressedHandler)) || (!((BackPressedHandler) currentFragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    private void showWizardIfNotShown() {

        if (SettingManager.getInstance().isFirstStartup()) {
            // The flag is cleared before the wizard starts, so the wizard is shown once even if
            // the user leaves it unfinished.
            SettingManager.getInstance().setFirstStartup(false);
            startActivity(new Intent(this, WizardActivity.class));
        }
    }

    private void showNoMoreSpaceDialogFromExtra() {
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(SyncConstants.SHOW_NO_MORE_SPACE_DIALOG) != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The extra is removed before showing the dialog, so a later onResume with the
                    // same intent does not show it again.
                    getIntent().removeExtra(SyncConstants.SHOW_NO_MORE_SPACE_DIALOG);
                    SuperActivity.showNoMoreSpaceDialog(MainActivity.this);
                }
            });
        }
    }

    /**
     * if there is an ongoing restore then start restore activity
     */
    private void gotoRestoreActivityIfOngoingRestore() {

        if (Configuration.isRestoring()) {
            startActivity(new Intent(this, RestoreActivity.class));
        }

    }



    private void checkAndChangeToActiveSyncActivity() {
        // Acts only when the IS_BACK_FROM_TOP extra is present. A running sync wins over a running
        // restore, and if neither runs the screen stays.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(SyncConstants.IS_BACK_FROM_TOP) != null) {
            if (SyncronizeService2.isServiceRunning()) {
                startActivity(new Intent(this, SyncronizeActivity.class));
            } else {
                if (RestoreService.isServiceRunning()) {
                    startActivity(new Intent(this, RestoreActivity.class));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 2301 must match the request code used when asking for permission. Only a granted
            // WRITE_EXTERNAL_STORAGE entry with a stored task starts the download.
            case 2301: {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (permissionTask != null) {
                                FileBrowserUtils.downloadFile(this, permissionTask.fileItemInfo, permissionTask.openAfterDownload);
                            }
                        }
                    }
                }
            }
        }
    }

    public void showFragment(Fragment fragemnt) {
        // Uses the same tag that onBackPressed looks up. commit throws IllegalStateException if
        // called after the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragemnt, "CURRENT_FRAGMENT").commit();
    }

    public void addNewPermissionsCallbackTask(FileBrowserUtils.PermissionsCallback permissionsCallbackTask) {
        // Kept until onRequestPermissionsResult, and saved in onSaveInstanceState in the meantime.
        this.permissionTask = permissionsCallbackTask;
    }

    /**
     * Implemented by fragments that want the back key. Returning true means the press was handled
     * and the activity does not close.
     */
    public interface BackPressedHandler {
        boolean onBackPressed();
    }
}
