/*
 * Base tab activity that ties each screen into app-wide state. While alive it is registered with
 * ScreenManager, and while resumed it is marked in GlobalVariables as running and current. After a
 * pause it posts a delayed check that shows a background notification if no other screen of the
 * app has resumed in the meantime. It builds the managed dialogs for ids 10000 and 10001, whose
 * buttons reset GlobalVariables' Wi-Fi dialog id to 0 and may start DLNA services or return to the
 * main screen. Its options menu handles home, settings and help, choosing tablet or phone screens
 * through Util.isTablet.
 */
package com.huawei.android.dlna.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.ui.UsedGuide_Phone;
import com.huawei.android.dlna.ui.UsedGuide_Table;
import com.huawei.android.dlna.ui.setting.tablet.SettingActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.NotificationActivity;
import com.huawei.android.dlna.util.ScreenManager;
import com.huawei.android.dlna.util.Util;
import com.huawei.android.dlna.wifi.WifiStateManager;

public class TabBaseActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActionBar returns null when the theme provides no action bar, so the title background
		// is only set when one exists.
		if (getActionBar() != null) {
			getActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.title_bar));
		}
		// Paired with the pop in onDestroy, so ScreenManager only holds activities that have not
		// yet been destroyed.
		ScreenManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	protected void onResume() {
		// Setting the flag back to true here is what stops a notification from an earlier screen's
		// onPause, because its delayed runnable re-reads this flag before showing anything.
		GlobalVariables.setAPP_RUNNING_FLAG(true);
		GlobalVariables.setgNowActivity(this);
		super.onResume();
		// cancel notification
		Util.cancelNotification(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// close the wifi state dialog if it is showing
		Util.closeWifiStateDialog();

		// The flag is cleared now and tested 500 ms later. Moving from one app screen to another
		// resumes the next screen inside that window, so the notification appears only when the
		// app has really gone to the background. No check is posted at all when the exit flag is
		// set.
		GlobalVariables.setAPP_RUNNING_FLAG(false);
		if (!GlobalVariables.isAPP_EXIT_FLAG()) {
			// A Handler built with no arguments binds to the current thread's looper, so the
			// delayed runnable runs on the main thread.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// if dlna app was turned to background
					if (!GlobalVariables.isAPP_RUNNING_FLAG()) {
						Util.showNotification(TabBaseActivity.this,
								NotificationActivity.class,
								R.drawable.small_dlna_icon,
								R.string.mainactivity_notification_text,
								R.string.mainactivity_notification_title,
								R.string.mainactivity_notification_content);
					}

				}
			}, 500);

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// single instance
		WifiStateManager mWifiStateManager = WifiStateManager.getInstance();
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String mWifi_SSID;

		// The SSID is read once per dialog creation and may be null when no network is connected,
		// in which case case 10001 builds nothing.
		mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();

		// The builder stays null for unknown ids and for 10001 without an SSID, and then null is
		// returned so no dialog is shown.
		AlertDialog.Builder builder = null;
		switch (id) {

		case 10000:
			builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.common_dialog_title_text_tip)
					.setMessage(R.string.wifi_lost_dlg_msg_emotion)
					.setPositiveButton(R.string.wifi_lost_dialog_btn_setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity recorded as current in onResume starts the
                                    // system Wi-Fi settings screen, and FLAG_ACTIVITY_NEW_TASK
                                    // places it in a new task.
                                    Intent intent = new Intent(
                                            Settings.ACTION_WIFI_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    GlobalVariables.getgNowActivity()
                                            .startActivity(
                                                    intent);
                                    GlobalVariables
                                            .setWIFI_DIALOG_ID(0);
                                }
                            })
					.setNegativeButton(R.string.common_dialog_btn_text_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.jumpToMainActivity();
                                    GlobalVariables
                                            .setWIFI_DIALOG_ID(0);
                                }
                            })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Every button and cancel path of both dialogs ends by setting the
                            // dialog id back to 0.
                            GlobalVariables.setWIFI_DIALOG_ID(0);
                        }

                    });
			break;
		case 10001:
			if (mWifi_SSID != null) {
				// The message is built from a format string resource with the connected SSID
				// substituted into its placeholder.
				builder = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.common_dialog_title_text_tip)
						.setMessage(
								String.format(
										getResources()
												.getString(
														R.string.wifi_change_dlg_msg_roaming),
										mWifi_SSID))
						.setPositiveButton(R.string.common_dialog_btn_text_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
										// The positive answer stores server_on_off as false before
										// starting the DMC service, then returns to the main
										// screen.
										SharedPreferences.Editor editor_isstop = mSharedPreferences
												.edit();
										editor_isstop.putBoolean(
												"server_on_off", false);
										editor_isstop.commit();
										// change status,start DMC service
										DLNAServiceManager.startDMC();
										Util.jumpToMainActivity();
                                        GlobalVariables
                                                .setWIFI_DIALOG_ID(0);

                                    }
                                })
						.setNegativeButton(R.string.common_dialog_btn_text_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // start DLNA service in DMS mode
										DLNAServiceManager
												.startDLNAService(true);
										Util.jumpToMainActivity();
                                        GlobalVariables
                                                .setWIFI_DIALOG_ID(0);

                                    }
                                })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            // Cancelling this dialog, for example with the back key, takes the
                            // same path as the negative button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // start DLNA service in DMS mode
                                DLNAServiceManager.startDLNAService(true);
                                Util.jumpToMainActivity();
                                GlobalVariables.setWIFI_DIALOG_ID(0);

                            }

                        });
			}
			break;
		default:
			break;
		}
		return builder == null ? null : builder.create();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id) {
		// respond to the home button
		case android.R.id.home:
			finish();
			break;
		case R.id.mainactivity_menu_setting:
			Intent settingIntent;
			// The tablet and phone settings screens are different classes with the same simple
			// name. The phone one is written fully qualified because the tablet one is the one
			// imported.
			if (Util.isTablet(this)) {
				 settingIntent = new Intent(this, SettingActivity.class);
			} else {
				 settingIntent = new Intent(this, com.huawei.android.dlna.ui.setting.SettingActivity.class);
			}
			startActivity(settingIntent);
			break;
		case R.id.mainactivity_menu_help:
			Intent mIntent;
			if (Util.isTablet(this)) {
				mIntent = new Intent(this, UsedGuide_Table.class);
				startActivity(mIntent);
			} else {
				mIntent = new Intent(this, UsedGuide_Phone.class);
				startActivity(mIntent);
			}

			break;
		default:
			// Unknown items are passed to super, but this method still returns true for every
			// item, so the event is always reported as handled.
			super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The Activity reuses a dialog created by onCreateDialog when it is shown again with the
		// same id. For that reason the message is refreshed here with the SSID connected now, and
		// the previous text stays when none is connected.
		super.onPrepareDialog(id, dialog, args);
		String mWifi_SSID;
		switch (id) {
		case 10001:
			// single instance
			WifiStateManager mWifiStateManager = WifiStateManager.getInstance();
			mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
			if (mWifi_SSID != null) {
				AlertDialog aDialog = (AlertDialog) dialog;
				aDialog.setMessage(String.format(
						getResources().getString(
								R.string.wifi_change_dlg_msg_roaming),
						mWifi_SSID));
			}
			break;

		default:
			break;
		}
	}
}
