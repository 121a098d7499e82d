/*
 * Settings screen built from a preferences XML resource. onCreate loads the resource,
 * initSettingInfo fills the summaries and wires the toggle and link entries, and
 * handleStorageClickListener attaches the local storage capacity dialog. Checkbox clicks copy the
 * stored preference value into the SettingManager singleton. The storage dialog and
 * seekBarChangeListener share min_storage_size, max_storage_size, currentText and slider. Both
 * turn a slider percentage into a size with the same formula, which the Done button uses to save
 * the capacity.
 */
package com.elnebex.android.client.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.Locale;

public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Rebuilt each time the storage dialog opens; the Done button reads its progress to compute
	 * the size to save.
	 */
	public SeekBar slider;
	/**
	 * Replaced by a new Dialog on every click of the storage preference; Done and Cancel dismiss
	 * whichever instance is current.
	 */
	private Dialog dialog;
	/**
	 * Size label inside the storage dialog that onProgressChanged rewrites; stays null until the
	 * dialog has been built once.
	 */
	private TextView currentText;
	/**
	 * Kept as a field so the Done button can refresh its summary after saving a new capacity.
	 */
	private Preference settingCachePref;
	
	/**
	 * Slider bounds, refreshed each time the dialog opens: the minimum is the current local usage
	 * and the maximum comes from getMaxSizeOfStorage.
	 */
	private long min_storage_size;
	private long max_storage_size;
	
	/**
	 * Scratch string overwritten by each size formatting below; it carries no state between uses.
	 */
	private String tmpText="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initSettingInfo and handleStorageClickListener, because every
		// findPreference call below looks up keys defined by this resource.
		addPreferencesFromResource(R.xml.preferences);

		Configuration.prepareConfiguration(this);
		
		initSettingInfo();

        handleStorageClickListener();

        // Set the title of the activity
        setTitle(StringUtil.getString(R.string.setting_menu));

        // Home-as-up shows the back arrow, which onOptionsItemSelected handles by finishing this
        // activity.
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Analytics
		Analytics.registerScreenView(R.string.analytics_screen_settings);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just finishes the activity instead of navigating to a parent; all other
		// items fall through to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Initial the data in the setting page
	 */
	private void initSettingInfo() {
		// A CheckBoxPreference has already toggled and persisted its new state when its click
		// listener runs. Reading these prefs inside the listeners therefore yields the value the
		// user just chose.
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// set the setting 3G backup
		final CheckBoxPreference autoBackup3g = (CheckBoxPreference) findPreference("preferences_3g_backup");
		autoBackup3g
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// get current store
						boolean enable = prefs.getBoolean("preferences_3g_backup", false);
						// True means the user has just switched 3G backup on. OK copies the value
						// to SettingManager and starts the sync service. Cancel unchecks the box
						// again, which also stores false, and leaves SettingManager untouched.
						if(enable){
							// show warning message
							AlertDialog dialog = (new AlertDialog.Builder(SettingsActivity.this)).create();
							dialog.setTitle(StringUtil.getString(R.string.three_g_warning_title));
							dialog.setMessage(StringUtil.getString(R.string.three_g_warning_message));
							dialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SettingManager.getInstance().setAutoBackup3g(prefs.getBoolean("preferences_3g_backup", false));
									// start backup opt
									SyncronizeService2.startServiceIfNotRunning();
									
								}
							} );
							dialog.setButton2(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// reset back
									autoBackup3g.setChecked(false);									
								}
							});
							dialog.setCancelable(true);
							Utility.showDialogSafe(dialog);							
						} else {
							// Switching 3G backup off takes effect at once, with no confirmation.
							SettingManager.getInstance().setAutoBackup3g(prefs.getBoolean("preferences_3g_backup", false));
						}
						return true;
					}
				});

		// set the setting Wifi backup
		final CheckBoxPreference autoBackupWifi = (CheckBoxPreference) findPreference("preferences_wifi_backup");
		autoBackupWifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// save auto backup wifi value to local manager
				SettingManager.getInstance().setAutoBackupWifi(prefs.getBoolean("preferences_wifi_backup", true));
				return true;
			}
		});

		// set the setting show notification
		final CheckBoxPreference showNotification = (CheckBoxPreference) findPreference("preferences_show_notification");
		showNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// save show notification value to local manager
				SettingManager.getInstance().setShowNotification(prefs.getBoolean("preferences_show_notification", true));
				return true;
			}
		});

		// set username
		final Preference userName = findPreference("preferences_username");
		// Read once at creation, so the summary does not change while the screen stays open.
		userName.setSummary(SettingManager.getInstance().getUsername());

		// set device language
		final Preference settingLanguage = findPreference("preferences_language");
		Locale currentLocale = Locale.getDefault();
		// Shows the device default locale's display name. The entry is informational only, so it
		// is made unselectable.
		settingLanguage.setSummary(currentLocale.getDisplayName());
		settingLanguage.setSelectable(false);
		
		// set app current version
		final Preference settingVersionInfo = findPreference("preferences_version");
		// Joins name and code with an underscore and appends a marker in developer mode, e.g. name
		// 2.1, code 45, developer mode on gives "2.1_45 devBuild".
		settingVersionInfo.setSummary(MyApplicationAbstract.APP_VERSION_NAME + "_" + MyApplicationAbstract.APP_VERSION_CODE + (MyApplicationAbstract.DEVELOPER_MODE ? " devBuild" : ""));
		settingVersionInfo.setSelectable(false);

		// set the setting contact support link
		final PreferenceGroup group = (PreferenceGroup) findPreference("settings_information_key");
		final Preference supportPreference = findPreference("support_link_key");
		// When the preference is missing from the XML or the trimmed link comes back null, the
		// entry is removed from the information group. Otherwise a click opens the link through an
		// ACTION_VIEW intent. The five link entries below follow the same pattern.
		final String support_link = StringUtil.trimToNull(SettingManager.getInstance().getSupportLink());
		if (supportPreference == null || support_link == null) {
			// remove the preference from list of preferences
			group.removePreference(supportPreference);
		} else {
			supportPreference.setSelectable(true);
			supportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The link captured at setup time is used, so a link changed later in
					// SettingManager is not seen until the activity is recreated.
					intent.setData(Uri.parse(support_link));
					startActivity(intent);
					return true;
				}
			});
		}

		// set the setting facebook link
		final Preference fbPreference = findPreference("facebook_link_key");
		// Same remove-or-open handling as the support link, for the Facebook link.
		final String facebook_link = StringUtil.trimToNull(SettingManager.getInstance().getFacebookLink());
		if (fbPreference == null || facebook_link == null) {
			// remove the preference from list of preferences
			group.removePreference(fbPreference);
		} else {
			fbPreference.setSelectable(true);
			fbPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(facebook_link));
					startActivity(intent);
					return true;
				}
			});
		}

		// set the setting FAQ link
		final Preference faqPreference = findPreference("faq_link_key");
		// Same remove-or-open handling, for the FAQ link.
		final String faq_link = StringUtil.trimToNull(SettingManager.getInstance().getFaqLink());
		if (faqPreference == null || faq_link == null) {
			// remove the preference from list of preferences
			group.removePreference(faqPreference);
		} else {
			faqPreference.setSelectable(true);
			faqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(faq_link));
					startActivity(intent);
					return true;
				}
			});
		}

		// set the setting home page link
		final Preference homePagePreference = findPreference("homepage_link_key");
		// Same remove-or-open handling, for the home page link.
		final String homepage_link = StringUtil.trimToNull(SettingManager.getInstance().getHomePageLink());
		if (homePagePreference == null || homepage_link == null) {
			// remove the preference from list of preferences
			group.removePreference(homePagePreference);
		} else {
			homePagePreference.setSelectable(true);
			homePagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(homepage_link));
					startActivity(intent);
					return true;
				}
			});
		}

		// set the setting upgrade link
		final Preference upgradePreference = findPreference("upgrade_link_key");
		// Same remove-or-open handling, for the upgrade link.
		final String upgrade_link = StringUtil.trimToNull(SettingManager.getInstance().getUpgradeLink());
		if (upgradePreference == null || upgrade_link == null) {
			// remove the preference from list of preferences
			group.removePreference(upgradePreference);
		} else {
			upgradePreference.setSelectable(true);
			upgradePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(upgrade_link));
					startActivity(intent);
					return true;
				}
			});
		}

		// set the setting forum link
		final Preference forumPreference = findPreference("forum_link_key");
		// Same remove-or-open handling, for the forum link.
		final String forum_link = StringUtil.trimToNull(SettingManager.getInstance().getForumLink());
		if (forumPreference == null || forum_link == null) {
			// remove the preference from list of preferences
			group.removePreference(forumPreference);
		} else {
			forumPreference.setSelectable(true);
			forumPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(forum_link));
					startActivity(intent);
					return true;
				}
			});
		}

		// set the current free space information
		final Preference serverFreeSpace = findPreference("preferences_free_space_on_jotta");
		// Server free and used space come from the values already held by SettingManager; nothing
		// is fetched here.
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getServerFreeSpace());
		serverFreeSpace.setSummary(tmpText);
		
		// set the current using of the server
		final Preference serverUsedSpace = findPreference("preferences_used_space_on_jotta");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getServerUsage());
		serverUsedSpace.setSummary(tmpText);
		
		// set the local size used on devices
		final Preference settingLocalCache = findPreference("preferences_used_local_file_cache");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalUsage());
		settingLocalCache.setSummary(tmpText);
		
		// set the local storage capacity limit
		settingCachePref = findPreference("preferences_max_space_on_device");	
		// The same summary is later updated by the storage dialog's Done button through
		// settingCachePref.
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalStorageCapacity());
		settingCachePref.setSummary(tmpText);
	}

	/**
	 * On click listener for local cache storage
	 */
	private void handleStorageClickListener() {
		final Preference settingPref = findPreference("preferences_max_space_on_device");
		settingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                // In browse mode the capacity dialog is not offered; only a message is shown.
                if(Configuration.getModeOfApplication() == ModeOfApplication.BROWSE){
                	String message = StringUtil.getString(R.string.browse_mode_message);
					Dialog alertDialog = Utility.getAlertDialog(SettingsActivity.this, message).create();
					alertDialog.show();
					return true;
				}
                // Without a mounted SD card the same message is shown and the application is
                // switched to browse mode. Later clicks then stop at the first branch.
                if (!DataAccess.getInstance().checkSDCardIsMounted()) {
                	String message = StringUtil.getString(R.string.browse_mode_message);
					Dialog alertDialog = Utility.getAlertDialog(SettingsActivity.this, message).create();
					alertDialog.show();
					Configuration.setModeOfApplication(ModeOfApplication.BROWSE);
					return true;
                }
				dialog = new Dialog(SettingsActivity.this);
				dialog.setContentView(R.layout.seekbar);
				dialog.setTitle("Storage");
				currentText = (TextView) dialog
						.findViewById(R.id.storage_current);
				long currentSize = SettingManager.getInstance().getLocalStorageCapacity();
				tmpText = Utility.convertToStringRepresentation(currentSize);
				currentText.setText(tmpText);

				TextView maxSizeLabel = (TextView) dialog
						.findViewById(R.id.storage_max);
				max_storage_size = SettingManager.getInstance().getMaxSizeOfStorage();
				tmpText = Utility.convertToStringRepresentation(max_storage_size);
				maxSizeLabel.setText(tmpText);

				TextView minSizeLabel = (TextView) dialog
						.findViewById(R.id.storage_min);
				// Using current local usage as the minimum keeps the slider from choosing a
				// capacity below the space already taken.
				min_storage_size = SettingManager.getInstance().getLocalUsage();
				tmpText = Utility.convertToStringRepresentation(min_storage_size);
				minSizeLabel.setText(tmpText);

				// Maps the current capacity to a 0–100 position with integer division, e.g. min 2,
				// max 10, current 6 gives (6-2)*100/8 = 50.
				long percent = (currentSize - min_storage_size) * 100
						/ (max_storage_size - min_storage_size);
				slider = ((SeekBar) dialog.findViewById(R.id.slider));
				slider.setProgress((int) percent);
				// The listener only updates the label while dragging; nothing is saved until Done.
				slider.setOnSeekBarChangeListener(seekBarChangeListener);

				Button btnDone = (Button) dialog.findViewById(R.id.Done);

				// save the selected local storage capacity
				btnDone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Inverse of the percent mapping, multiplying before dividing to limit
						// truncation. Progress 50 with min 2 and max 10 gives 2 + 50*8/100 = 6. A
						// capacity that fell between whole percents comes back rounded down to the
						// nearest step.
						long newSize = min_storage_size
								+ slider.getProgress() * (max_storage_size - min_storage_size)
								/ 100;
						// Saves the new capacity before the preference summary is refreshed, so
						// the summary matches the stored value.
						SettingManager.getInstance().setLocalStorageCapacity(newSize);
						tmpText = Utility.convertToStringRepresentation(newSize);
						settingCachePref.setSummary(tmpText);

						Utility.dismissDialogSafe(dialog);
					}
				});

				Button btnCancel = (Button) dialog.findViewById(R.id.Cancel);

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel only closes the dialog; the stored capacity and the summary keep
						// their previous values.
						Utility.dismissDialogSafe(dialog);
					}
				});
				Utility.showDialogSafe(dialog);
				return true;
			}
		});
	}

	/**
	 * Uses the same formula as the Done button, so the live label shows exactly the size that Done
	 * would save. The value is read from seekBar.getProgress rather than from the progress
	 * argument.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
			currentText
					.setText(Utility
							.convertToStringRepresentation(min_storage_size
									+ seekBar.getProgress()
									* (max_storage_size - min_storage_size)
									/ 100));
		}

		// Nothing is needed at drag start or stop; onProgressChanged already keeps the label
		// current.
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {

		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
