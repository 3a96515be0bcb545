/*
 * Base activity for the app's expandable-list screens that ties each screen into shared app state,
 * dialogs and the exit sequence. onCreate and onDestroy push and pop the activity on the
 * ScreenManager stack. onResume and onPause flip the running flag in GlobalVariables, and onPause
 * schedules a delayed check that posts a notification if no app screen has resumed. onCreateDialog
 * and onPrepareDialog build and refresh the WiFi-lost and WiFi-roaming prompts plus the exit
 * progress dialog. Exiting runs exitApp, then closeApp, then killDLNAProgress, which ends the
 * process after services are torn down on a background thread.
 */
package com.huawei.android.dlna.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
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

/**
 * 使用ExpandableListActivity封装的基类
 * 
 */
public class ExpandableListBaseActivity extends ExpandableListActivity
{
    /**
     * Progress dialog built for the CLOSE_APP id; it is assigned only in onCreateDialog.
     */
    private ProgressDialog mWaitExitDialog;

    private static final int KILL_PROGRESS = 24053;

    /**
     * Dialog id that closeApp passes to showDialog and onCreateDialog matches; it has to stay
     * distinct from the WiFi dialog ids 10000 and 10001.
     */
    private static final int CLOSE_APP = 35934;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Every screen built on this class is pushed onto the ScreenManager stack here and popped
        // again in onDestroy, so the stack holds the screens killDLNAProgress works on at exit.
        super.onCreate(savedInstanceState);
        // 设置Activity风格
        if (getActionBar()!=null)
        {
            // getActionBar returns null when the theme has no action bar, hence the guard before
            // restyling it.
            getActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.title_bar));
        }
        
        // 将当前已启动的Activity压入堆栈中
        ScreenManager.getScreenManager().pushActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // 将当前Activity从堆栈弹出
        ScreenManager.getScreenManager().popActivity(this);
    }

    @Override
    protected void onResume()
    {
        // Setting the running flag here is what makes the delayed check scheduled by a previous
        // screen's onPause skip its notification; a notification already posted is cancelled just
        // below.
        GlobalVariables.setAPP_RUNNING_FLAG(true);
        // Records this screen as the current one; the WiFi settings button in onCreateDialog
        // starts its activity through this reference.
        GlobalVariables.setgNowActivity(this);
        super.onResume();
        Util.cancelNotification(this);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Util.closeWifiStateDialog();
        // Clearing the flag opens a grace period of NOTIFICATION_CHECK_TIME (500 ms). If another
        // app screen resumes within it, that screen sets the flag back to true and the runnable
        // does nothing. After Home, the flag stays false and the notification appears 500 ms
        // later.
        GlobalVariables.setAPP_RUNNING_FLAG(false);
        // Nothing is scheduled once the exit flag is set, so quitting does not leave a
        // notification behind.
        if (!GlobalVariables.isAPP_EXIT_FLAG())
        {
            // A Handler made with no looper argument binds to the calling thread, the UI thread in
            // onPause, so the runnable reads the flag on the same thread onResume writes it.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!GlobalVariables.isAPP_RUNNING_FLAG())
                    {
                        Util.showNotification(ExpandableListBaseActivity.this,
                                NotificationActivity.class,
                                R.drawable.small_dlna_icon,
                                R.string.mainactivity_notification_text,
                                R.string.mainactivity_notification_title,
                                R.string.mainactivity_notification_content);
                    }
                }

            }, GlobalVariables.NOTIFICATION_CHECK_TIME);
        }

    }


    /**
     * showDialog calls this once per id and then reuses the cached dialog, which is why the
     * roaming text is refreshed in onPrepareDialog. The result is null for unknown ids, and for
     * 10001 when no SSID is known.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        WifiStateManager mWifiStateManager  = WifiStateManager.getInstance();

        SharedPreferences mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Read for every id, though only the roaming case uses it; a null SSID there means no
        // dialog is built.
        String mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
        AlertDialog.Builder builder = null;
        switch (id) {
            // WiFi lost: the positive button opens the system WiFi settings and cancel returns to
            // the main screen. Every way of closing resets WIFI_DIALOG_ID to 0.
            case 10000: // WiFi断开
                builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.common_dialog_title_text_tip)
                        .setMessage(R.string.wifi_lost_dlg_msg_emotion)
                        .setPositiveButton(R.string.wifi_lost_dialog_btn_setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Started from the current activity held in
                                        // GlobalVariables, with NEW_TASK so the settings screen
                                        // opens as its own task.
                                        Intent intent = new Intent(
                                                Settings.ACTION_WIFI_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        GlobalVariables.getgNowActivity().startActivity(intent);
                                        GlobalVariables.setWIFI_DIALOG_ID(0);
                                    }
                                })
                        .setNegativeButton(R.string.common_dialog_btn_text_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Util.jumpToMainActivity();
                                        GlobalVariables.setWIFI_DIALOG_ID(0);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                GlobalVariables.setWIFI_DIALOG_ID(0);
                            }
                        });
                break;

            // Roaming asks about the network named by mWifi_SSID; with a null SSID the builder
            // stays null and this id yields no dialog.
            case 10001: // WiFi漫游
                if (mWifi_SSID != null) {
                    builder = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.common_dialog_title_text_tip)
                            .setMessage(
                                    String.format(
                                            this.getResources().getString(
                                                    R.string.wifi_change_dlg_msg_roaming),
                                            mWifi_SSID))
                            .setPositiveButton(R.string.common_dialog_btn_text_yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Yes stores server_on_off as false and commits it
                                            // before starting only the DMC, then returns to the
                                            // main screen.
                                            SharedPreferences.Editor editor_isstop = mSharedPreferences
                                                    .edit();
                                            editor_isstop.putBoolean(
                                                    "server_on_off",
                                                    false);
                                            editor_isstop.commit();
                                            DLNAServiceManager.startDMC();
                                            Util.jumpToMainActivity();
                                            //重置dialogid
                                            GlobalVariables.setWIFI_DIALOG_ID(0);
                                        }
                                    })
                            .setNegativeButton(R.string.common_dialog_btn_text_no,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // No starts the full DLNA service instead; the cancel
                                            // listener does the same, so backing out behaves like
                                            // No.
                                            DLNAServiceManager.startDLNAService(true);
                                            Util.jumpToMainActivity();
                                            //重置dialogid
                                            GlobalVariables.setWIFI_DIALOG_ID(0);
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(
                                                DialogInterface dialog) {
                                            DLNAServiceManager.startDLNAService(true);
                                            Util.jumpToMainActivity();
                                            //重置dialogid
                                            GlobalVariables.setWIFI_DIALOG_ID(0);
                                        }
                                    });
                }
                break;
            // ProgressDialog.show both creates and displays the dialog. Making it non-cancelable
            // keeps Back from dismissing it while the exit thread runs.
            case CLOSE_APP:
                mWaitExitDialog = ProgressDialog.show(this,
                        getResources()
                                .getString(R.string.common_dialog_title_text_tip),
                        getResources().getString(
                                R.string.exitApp_tips), true);
                mWaitExitDialog.setCancelable(false);
                return mWaitExitDialog;
            default:
                break;
        }

        // Null here covers unknown ids and the roaming case without an SSID.
        return builder != null ? builder.create() : null;
    }
    

    /*
     * 退出DLNA
     */
    public void exitApp()
    {
        // Asks for confirmation first: only Yes goes on to closeApp, and No just dismisses the
        // prompt.
        AlertDialog mDialog = new AlertDialog.Builder(
                ExpandableListBaseActivity.this)
                .setTitle(R.string.common_dialog_title_text_tip)
                .setMessage(R.string.mainactivity_menu_exit_Content)
                .setPositiveButton(R.string.common_dialog_btn_text_yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                closeApp();
                            }
                        })
                .setNegativeButton(R.string.common_dialog_btn_text_no,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                            }
                        }).create();
        mDialog.show();

    }

    /**
     * 关闭应用
     * 
     */
    private void closeApp()
    {
       // The progress dialog is requested on the UI thread first. The teardown then runs on a
       // separate thread, so the UI thread stays free to draw the dialog.
       showDialog(CLOSE_APP);
        Thread exitThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ExpandableListBaseActivity.this);
                SharedPreferences.Editor editor_isrunning = mSharedPreferences.edit();
                // The BSSID of the current network is saved with commit, which writes
                // synchronously, so the value is stored before the process is ended below.
                editor_isrunning.putString("wifi_bssid",
                        WifiStateManager.getInstance().getConnectedWifiNameByBSSID());
                editor_isrunning.commit();
                // Services are destroyed and the current-activity reference cleared before the
                // process exits. Callers reading getgNowActivity after this point get null.
                DLNAServiceManager.destroyAllService();
                GlobalVariables.setgNowActivity(null);
                killDLNAProgress();
            }
        });
        exitThread.setName("ExitThread");
        exitThread.start();
    }

    private void killDLNAProgress()
    {
        // Runs on ExitThread. It finishes the tracked screens except one, then ends the process
        // with status 0; nothing after exit runs.
        ScreenManager.getScreenManager().popAllActivityExceptOne();
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs on every showDialog, including reuse of the cached dialog. For 10001 it rewrites
        // the message with the SSID connected now; if that SSID is null, the earlier message is
        // kept.
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case 10001: // WiFi漫游
                WifiStateManager mWifiStateManager = WifiStateManager.getInstance();
                String mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
            if (mWifi_SSID != null) {
                AlertDialog aDialog = (AlertDialog) dialog;
                aDialog.setMessage(String.format(this.getResources().getString(
                        R.string.wifi_change_dlg_msg_roaming), mWifi_SSID));
            }
                break;
        }
    }
    
    /**
     * 处理菜单事件
     * <p>
     * 使用MenuXml进行事件绑定
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int item_id = item.getItemId();
        // Home finishes this screen. Help and settings each pick a tablet or phone activity by
        // Util.isTablet, and exit asks for confirmation before anything closes.
        switch (item_id)
        {
        case android.R.id.home:
           this.finish();
           break;
        case R.id.mainactivity_menu_help: // 帮助
            if (Util.isTablet(this))
            {

                Intent mIntent = new Intent(this, 
                        UsedGuide_Table.class);
                startActivity(mIntent);
            } else
            {
                Intent mIntent = new Intent(this, 
                        UsedGuide_Phone.class);
                startActivity(mIntent);
            }
            
            break;
        case R.id.mainactivity_menu_setting: // 设置
            Intent settingIntent = null;
            if(Util.isTablet(this))
            {
                // Tablets get the imported tablet SettingActivity; phones get the same-named class
                // from the setting package, hence the full name below.
                settingIntent = new Intent(this,
                        SettingActivity.class);
            }
            else
            {
                settingIntent = new Intent(this,
                        com.huawei.android.dlna.ui.setting.SettingActivity.class);
            }
            
            this.startActivity(settingIntent);
            break;
        case R.id.mainactivity_menu_exit: // 退出
            exitApp();
            break;
        default:
            // Unhandled ids go to the superclass, but its result is discarded: this method returns
            // true for every item.
            super.onOptionsItemSelected(item);
            break;
        }
        return true;
    }
}
