/*
 * First-run choice screen offering backup, restore or skip. Each choice finishes the activity, and
 * the first two start the next screen. A background device lookup hides the restore card when it
 * returns an empty list.
 */
package com.elnebex.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.jfs.tasks.GetAndroidDevicesTask;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;

import java.util.List;

public class WizardActivity extends AppCompatActivity {

    /**
     * Both fields are filled by `ButterKnife.bind` and are null before it runs.
     */
    @BindView(R.id.restoreDeviceContainer)
    CardView restoreContainer;

    @BindView(R.id.skipWizardButton)
    Button skipButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        // Binding must follow `setContentView`, since views are looked up in the inflated layout.
        ButterKnife.bind(this);
        new GetAndroidDevicesTask() {
            @Override
            protected void onPostExecute(List<UploadListItem> uploadListItems) {
                // An empty device list means nothing to restore, so the restore card is removed
                // from the layout.
                if (uploadListItems.size() == 0) {
                    restoreContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
        skipButton.setText(StringUtil.getString(R.string.home_menu));
        setTitle(R.string.app_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_wizard);
    }

    @OnClick(R.id.backupDeviceButton)
    public void openBackup() {
        startActivity(new Intent(this, SyncronizeActivity.class));
        // Finishing means back from the backup screen does not return to the wizard.
        finish();
    }

    @OnClick(R.id.restoreDeviceButton)
    public void openRestore() {
        startActivity(new Intent(this, RestoreDeviceListActivity.class));
        finish();
    }

    @OnClick(R.id.skipWizardButton)
    public void skipWizard() {
        // Skipping only closes the wizard, without starting another screen.
        finish();
    }
}
