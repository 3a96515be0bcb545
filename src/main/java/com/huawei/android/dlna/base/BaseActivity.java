/*
 * Base activity that tracks the current foreground screen in shared globals and reacts to Wi-Fi
 * loss or change with dialogs. It also handles the common menu actions and shuts down the whole
 * app. Each instance is pushed onto ScreenManager in onCreate and popped in onDestroy. onResume
 * and onPause flip GlobalVariables flags that a delayed check reads to decide whether to post a
 * background notification. Wi-Fi dialog ids are kept in GlobalVariables so that whichever activity
 * resumes next can re-show the pending dialog. Exiting shows a blocking progress dialog, stops all
 * services on a worker thread, then ends the process.
 */
package com.huawei.android.dlna.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.UsedGuide_Phone;
import com.huawei.android.dlna.ui.UsedGuide_Table;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.MemoryManager;
import com.huawei.android.dlna.util.NotificationActivity;
import com.huawei.android.dlna.util.ScreenManager;
import com.huawei.android.dlna.util.Util;
import com.huawei.android.dlna.wifi.WifiStateManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity implements SearchView.OnQueryTextListener {
    private static final int TOUCH_ACTIONBAR_AJUST = 50;

    public static final int SEARCH_CHAR_SIZE = 40;

    protected MenuItem mSearchMenuItem = null;

    protected SearchView mSearchView = null;

    /**
     * True only between the end of onResume and the start of onPause; getIsResumed exposes it to
     * callers.
     */
    private boolean mIsResumed = false;

    /**
     * Shared singleton that keeps the last known Wi-Fi name, so every activity reads and updates
     * the same value.
     */
    private WifiStateManager mWifiStateManager = WifiStateManager.getInstance();

    protected static final String TITLE = "title";
    
    protected static final String INFO = "info";

    /**
     * Dialog id for the exit progress dialog; it differs from the Wi-Fi dialog ids 10000 and 10001
     * handled in onCreateDialog.
     */
    private static final int CLOSE_APP = 35934;

    private static final int KILL_PROGRESS = 24053;

    private ProgressDialog mWaitExitDialog;

    /**
     * Created once by showProgressDialog and then reused; closeProgressDialog only dismisses it
     * and keeps the instance.
     */
    protected ProgressDialog mProgressDialog;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the pushActivity in onCreate, so ScreenManager never keeps a reference to a
        // destroyed activity.
        ScreenManager.getScreenManager().popActivity(this);
    }

    @Override
    protected void onResume() {
        MemoryManager.reloadMemVariable();
        // Read before this activity is recorded as current, so the check below sees the previous
        // screen.
        Activity nowActivity = GlobalVariables.getgNowActivity();

        // Start the file observer only when no live activity is current and the service is not running
        if ((nowActivity == null || (nowActivity != null && nowActivity.isFinishing()))
                && !Util
                        .isRunningService(this,
                                "com.huawei.android.dlna.localfileshare.DMSShareFileObserverService")) {
            DLNAServiceManager.startFileObserver();
        }
        // Setting the running flag here cancels any pending background notification, because the
        // delayed check posted by another activity's onPause finds it true.
        GlobalVariables.setAPP_RUNNING_FLAG(true);
        GlobalVariables.setgNowActivity(BaseActivity.this);
        super.onResume();
        // A positive id means a Wi-Fi dialog was requested and not yet resolved, so each activity
        // that resumes shows it again until a button, cancel or back resets the id to 0.
        if (GlobalVariables.getWIFI_DIALOG_ID() > 0) {
            showDialog(GlobalVariables.getWIFI_DIALOG_ID());
        }

        mIsResumed = true;
        // Removes any background notification posted while no activity was in front.
        Util.cancelNotification(BaseActivity.this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.title_bar));
        }

        // Registers the activity for popAllActivityExceptOne during app exit.
        ScreenManager.getScreenManager().pushActivity(BaseActivity.this);

        // Non-null only while the device is acting as a Wi-Fi hotspot; in that case the hotspot
        // name is recorded as the last connected network.
        String mWifi_SSID = getSelfAPSSID();
        if (mWifi_SSID != null) {
            mWifiStateManager.setLastConnectedWifiName(mWifi_SSID);
        }
    }

    public boolean getIsResumed() {
        return mIsResumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.closeWifiStateDialog();
        // The notification below appears only if no other activity's onResume sets this flag back
        // to true within 500 ms. For example, moving from one screen to another in the app resumes
        // the next one in time and posts nothing, while pressing Home leaves it false and the
        // notification is shown.
        GlobalVariables.setAPP_RUNNING_FLAG(false);
        // Skipped while the app is exiting, so no notification is posted during shutdown.
        if (!GlobalVariables.isAPP_EXIT_FLAG()) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!GlobalVariables.isAPP_RUNNING_FLAG()) {
                        Util.showNotification(BaseActivity.this, NotificationActivity.class,
                                R.drawable.small_dlna_icon, R.string.mainactivity_notification_text,
                                R.string.mainactivity_notification_title,
                                R.string.mainactivity_notification_content);
                    }
                }
            }, 500);
        }
        mIsResumed = false;
    }

    /**
     * Returns the hotspot SSID when the device is acting as an access point, otherwise null.
     */
    public String getSelfAPSSID() {
        String AP_SSID = null;
        boolean mAPFlag = false;
        WifiManager mWiFiManager = (WifiManager) DlnaApplication
                .getDlnaApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // isWifiApEnabled is looked up by reflection; any failure below is only printed and
            // leaves mAPFlag false, so the method then returns null.
            Method method = Class.forName("android.net.wifi.WifiManager").getMethod(
                    "isWifiApEnabled");
            mAPFlag = (Boolean) method.invoke(mWiFiManager);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (mAPFlag) {
            // Reached only when the hotspot is on; a null configuration also yields null.
            WifiConfiguration wifiConfiguration = mWiFiManager.getWifiApConfiguration();
            if (wifiConfiguration != null) {
                AP_SSID = wifiConfiguration.SSID;
            }
        }
        return AP_SSID;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
         // Read by the yes button of the Wi-Fi changed dialog, which writes server_on_off.
         SharedPreferences mSharedPreferences = PreferenceManager
         .getDefaultSharedPreferences(this);
        // Prefers the Wi-Fi network name and falls back to the hotspot name; onPrepareDialog uses
        // the opposite order.
        String mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
        if (mWifi_SSID == null) {
            mWifi_SSID = getSelfAPSSID();
        }
        AlertDialog.Builder builder = null;
        switch (id) {
            // Built with setCancelable(false), so the back key does not cancel it; the key
            // listener below handles back by dismissing and returning to the main activity.
            case 10000: // wifi lost dialog
                builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.common_dialog_title_text_tip)
                        .setMessage(R.string.wifi_lost_dlg_msg_emotion)
                        .setPositiveButton(R.string.wifi_lost_dialog_btn_setting,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_WIFI_SETTINGS);
                                        intent.setFlags(intent.getFlags()
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Starts from the activity that is current when the button
                                        // is pressed, which may not be the one that built the
                                        // dialog.
                                        GlobalVariables.getgNowActivity().startActivity(intent);
                                        // set dialog id to zero when jump to wifi settings 
                                        GlobalVariables.setWIFI_DIALOG_ID(0);
                                    }
                                })
                        .setNegativeButton(R.string.common_dialog_btn_text_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Util.jumpToMainActivity();
                                      //reset wifi dialog id to zero
                                        GlobalVariables.setWIFI_DIALOG_ID(0);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                              //reset wifi dialog id to zero
                                GlobalVariables.setWIFI_DIALOG_ID(0);
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                        dialog.dismiss();
                                        Util.jumpToMainActivity();
                                        //reset wifi dialog id to zero
                                        GlobalVariables.setWIFI_DIALOG_ID(0);
                                        break;
                                    default:
                                        break;
                                }
                                // Returning false leaves the key event unconsumed, so the dialog's
                                // default key handling still runs after the dismiss.
                                return false;
                            }
                        }).setCancelable(false);

                
                break;
            case 10001: // wifi changed dialog
                // If neither the Wi-Fi name nor the hotspot name is known, builder stays null and
                // this id yields a null dialog.
                if (mWifi_SSID != null) {
                    builder = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.common_dialog_title_text_tip)
                            .setMessage(
                                    String.format(getResources().getString(
                                            R.string.wifi_change_dlg_msg_roaming), mWifi_SSID))
                            .setPositiveButton(R.string.common_dialog_btn_text_yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            SharedPreferences.Editor editor_isstop = mSharedPreferences
                                                    .edit();
                                            // Choosing yes turns the server_on_off preference off
                                            // and starts only the DMC, while no and cancel call
                                            // startDLNAService(true) instead.
                                            editor_isstop.putBoolean("server_on_off", false);
                                            editor_isstop.commit();
                                            DLNAServiceManager.startDMC();
                                            Util.jumpToMainActivity();
                                           //reset wifi dialog id to zero
                                            GlobalVariables.setWIFI_DIALOG_ID(0);
                                        }
                                    })
                            .setNegativeButton(R.string.common_dialog_btn_text_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            DLNAServiceManager.startDLNAService(true);
                                            Util.jumpToMainActivity();
                                          // reset wifi dialog id to zero
                                            GlobalVariables.setWIFI_DIALOG_ID(0);
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               
                                public void onCancel(DialogInterface dialog) {
                                    DLNAServiceManager.startDLNAService(true);
                                    Util.jumpToMainActivity();
                                  // reset wifi dialog id to zero
                                    GlobalVariables.setWIFI_DIALOG_ID(0);
                                }
                            });
                }
                
                break;
            case CLOSE_APP:
                // Returned directly rather than through the builder; it cannot be cancelled, so it
                // stays on screen until the process exits.
                mWaitExitDialog = ProgressDialog
                        .show(this, getResources().getString(
                                R.string.common_dialog_title_text_tip), getResources().getString(
                                R.string.exitApp_tips), true);
                mWaitExitDialog.setCancelable(false);
                return mWaitExitDialog;
            default:
                break;
        }

        // Null for unknown ids, and for 10001 when no SSID was found.
        return builder != null ? builder.create() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        Intent mIntent = null;
        switch (item_id) {
            // The action bar's home/up button simply closes this activity.
            case android.R.id.home:
                finish();
                break;
            case R.id.mainactivity_menu_help:
                // The help and settings screens each come in a tablet and a phone version, chosen
                // by Util.isTablet.
                if (Util.isTablet(this)) {
                    mIntent = new Intent(this, UsedGuide_Table.class);
                    startActivity(mIntent);
                } else {
                    mIntent = new Intent(this, UsedGuide_Phone.class);
                    startActivity(mIntent);
                }
                break;
            case R.id.mainactivity_menu_setting:
                Intent settingIntent;
                if (Util.isTablet(this)) {
                    settingIntent = new Intent(BaseActivity.this,
                            com.huawei.android.dlna.ui.setting.tablet.SettingActivity.class);
                } else {
                    settingIntent = new Intent(BaseActivity.this,
                            com.huawei.android.dlna.ui.setting.SettingActivity.class);
                }
                startActivity(settingIntent);
                break;
            case R.id.mainactivity_menu_exit:
                exitApp();
                break;
            default:
                // The result of the superclass call is ignored; this method returns true for every
                // item.
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    /**
     * Exit the application
     */
    public void exitApp() {

        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.common_dialog_title_text_tip)
                .setMessage(R.string.mainactivity_menu_exit_Content)
                .setPositiveButton(R.string.common_dialog_btn_text_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the yes button starts the shutdown; no just closes the
                                // confirmation dialog.
                                closeApp();
                            }
                        })
                .setNegativeButton(R.string.common_dialog_btn_text_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        mDialog.show();

    }

    private void closeApp() {
        // Shows the blocking exit dialog first, then does the slow teardown off the UI thread.
        showDialog(CLOSE_APP);
        Thread exitThread = new Thread(new Runnable() {
            public void run() {
                SharedPreferences mSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(BaseActivity.this);
                SharedPreferences.Editor editor_isrunning = mSharedPreferences.edit();
                // Saves the connected network's BSSID under wifi_bssid before the services are
                // stopped.
                editor_isrunning.putString(
                        "wifi_bssid",
                        WifiStateManager.getInstance().getConnectedWifiNameByBSSID());
                editor_isrunning.commit();
                DLNAServiceManager.destroyAllService();
                // Clears the current activity so that no later code treats this activity as the
                // one in front.
                GlobalVariables.setgNowActivity(null);
                killDLNAProgress();
            }
        }
        );
        exitThread.setName("ExitThread");
        exitThread.start();
    }

    private void killDLNAProgress() {
        // Pops all but one of the tracked activities, then exits the process with status 0, so no
        // code after this call runs.
        ScreenManager.getScreenManager().popAllActivityExceptOne();
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Called each time the dialog is shown again, because onCreateDialog builds a dialog only
        // once per id and the cached message would otherwise keep the old network name.
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case 10001: // wifi changed dialog
                // Here the hotspot name takes priority, and when present it is also saved as the
                // last connected network.
                String mWifi_SSID = getSelfAPSSID();
                if (mWifi_SSID == null) {
                    mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
                } else {
                    mWifiStateManager.setLastConnectedWifiName(mWifi_SSID);
                }
                if (mWifi_SSID != null) {
                    AlertDialog aDialog = (AlertDialog) dialog;
                    aDialog.setMessage(String.format(getResources().getString(
                            R.string.wifi_change_dlg_msg_roaming), mWifi_SSID));
                }
                break;
            default:
                break;
        }
    }

    public void showDetailDialog(int totalCount, int position,
            List<Map<String, Object>> dataMaps) {
        View DialogView = getLayoutInflater().inflate(R.layout.detail, null);
        ListView title = (ListView) DialogView.findViewById(R.id.dialoglist);

        // Each map in dataMaps must hold the TITLE and INFO keys, which are bound to the title and
        // titlename views of each row.
        SimpleAdapter adapter = new SimpleAdapter(this, dataMaps, R.layout.dialog_item,
                new String[] {
                        TITLE, INFO 
                }, new int[] {
                        R.id.title, R.id.titlename
                });
        title.setAdapter(adapter);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.DMS_detials_file)
                .setView(DialogView)
                .setNegativeButton(R.string.common_dialog_btn_text_close, null).create();
        dlg.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The search item may be absent; then mSearchMenuItem or mSearchView stays null and
        // setupSearchView is not called.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        if(mSearchMenuItem != null){
            mSearchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            mSearchView = (SearchView)mSearchMenuItem.getActionView();
            if(mSearchView != null){
                setupSearchView();
            }
        }
        return true;
    }
    
    /**
     * Subclasses overriding this should keep setting the listener, so that the onQueryText
     * callbacks below are still called.
     */
    protected void setupSearchView() {
        mSearchView.setQueryHint(getResources().getString(R.string.searchHint));
        mSearchView.setOnQueryTextListener(this);
    }

    /**
     * Returning false lets SearchView apply its default submit behaviour; subclasses override this
     * to search.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        return super.dispatchTouchEvent(ev);
    }
    
    protected void showProgressDialog() {
        // The first call creates and shows the dialog; later calls only re-show it if it was
        // dismissed, so its listener and layout are set up once.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, getString(R.string.common_dialog_title_text_tip),
                    getString(R.string.DMSContentActivity_wait_dialog_message), true);
            mProgressDialog.setContentView(R.layout.loading_dialog);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // keep the activity while a wifi dialog is pending
                    if (GlobalVariables.getWIFI_DIALOG_ID() != 10000
                            && GlobalVariables.getWIFI_DIALOG_ID() != 10001) {
                        finish();
                    }
                }
            });
        } else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void closeProgressDialog() {
        // Safe to call when the dialog was never created or is already hidden; the instance is
        // kept for the next showProgressDialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
