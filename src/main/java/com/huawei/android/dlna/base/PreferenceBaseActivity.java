/*
 * Base activity for the app's preference screens, hooking each one into the screen stack, the
 * shared running state, the WiFi dialogs and the exit sequence. Creation and destruction push and
 * pop the activity on ScreenManager. Resume and pause update GlobalVariables, and pause schedules
 * a delayed notification if no app screen comes back to the foreground. Menu items lead to help,
 * settings or exitApp. Confirming exit calls closeApp, which shows a progress dialog, tears
 * services down on a background thread and ends the process in killDLNAProgress.
 */
package com.huawei.android.dlna.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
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
 * 使用PreferenceActivity封装的基类
 * 
 */
public class PreferenceBaseActivity extends PreferenceActivity
{
    /**
     * Dialog id that closeApp requests and onCreateDialog matches; it must not clash with the WiFi
     * dialog ids 10000 and 10001.
     */
    private static final int CLOSE_APP = 35934;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Each preference screen joins the ScreenManager stack here and leaves it in onDestroy,
        // keeping the stack in line with the live screens that killDLNAProgress handles at exit.
        super.onCreate(savedInstanceState);
        // 设置Activity风格
        if (getActionBar()!=null){
            // Themes without an action bar make getActionBar return null, so the background is set
            // only when one exists.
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
        // Marking the app as running here makes a pending check from an earlier onPause find the
        // flag true and post nothing; a notification already showing is cancelled below.
        GlobalVariables.setAPP_RUNNING_FLAG(true);
        // Stored so dialog handlers can start activities from whichever screen is in front, as the
        // WiFi settings button does.
        GlobalVariables.setgNowActivity(this);
        super.onResume();
        Util.cancelNotification(this);

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Util.closeWifiStateDialog();
        // Clearing the flag starts a 500 ms window (NOTIFICATION_CHECK_TIME). Opening another app
        // screen sets it true again before the check, so no notification appears. Leaving to the
        // home screen keeps it false, and the notification is posted.
        GlobalVariables.setAPP_RUNNING_FLAG(false);
        // Once the exit flag is set no check is scheduled, so exiting does not post a
        // notification.
        if (!GlobalVariables.isAPP_EXIT_FLAG())
        {
            // new Handler() binds to the current thread's looper, here the UI thread, so the
            // runnable runs on the thread that also sets the flag in onResume.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!GlobalVariables.isAPP_RUNNING_FLAG())
                    {
                        Util.showNotification(PreferenceBaseActivity.this,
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
     * Builds the WiFi dialogs 10000 and 10001 and the CLOSE_APP progress dialog shown by
     * closeApp.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Created once per id by showDialog and then cached; the roaming message is therefore
        // updated in onPrepareDialog rather than only here.
        WifiStateManager mWifiStateManager  = WifiStateManager.getInstance();

        SharedPreferences mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Looked up for every id, although only the roaming case reads it; when it is null, no
        // roaming dialog is built.
        String mWifi_SSID = mWifiStateManager.getConnectedWifiNameBySSID();
        AlertDialog.Builder builder = null;
        switch (id) {
            // WiFi lost: the positive button opens system WiFi settings, and the negative button
            // goes back to the main screen. Both buttons and cancel set WIFI_DIALOG_ID back to 0.
            case 10000: // WiFi断开
                builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.common_dialog_title_text_tip)
                        .setMessage(R.string.wifi_lost_dlg_msg_emotion)
                        .setPositiveButton(R.string.wifi_lost_dialog_btn_setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Launched through the current activity from
                                        // GlobalVariables. FLAG_ACTIVITY_NEW_TASK makes the
                                        // settings screen start in a task of its own.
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

            // Roaming names the connected network in its message; without an SSID, builder stays
            // null and the method returns null.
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
                                            // Yes writes server_on_off as false with commit, which
                                            // waits for the write, then starts only the DMC and
                                            // returns to the main screen.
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
                                            // No starts the whole DLNA service; cancel does the
                                            // same, so dismissing the prompt counts as No.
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

            case CLOSE_APP:
                // Built without being shown; showDialog displays it. It is indeterminate and
                // cannot be cancelled, so it stays up until the exit thread ends the process.
                ProgressDialog closeDialog = new ProgressDialog(this);
                closeDialog.setTitle(R.string.common_dialog_title_text_tip);
                closeDialog.setMessage(getResources().getString(R.string.exitApp_tips));
                closeDialog.setIndeterminate(true);
                closeDialog.setCancelable(false);
                return closeDialog;

            default:
                break;
        }

        // Null results come from unknown ids and from the roaming case with no SSID.
        return builder != null ? builder.create() : null;
    }

    /**
     * 处理菜单事件
     * <p>
     * 使用MenuXml进行事件绑定
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes this screen, and help and settings choose tablet or phone activities through
        // Util.isTablet. Exit only opens the confirmation prompt.
        int item_id = item.getItemId();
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
                    // The tablet settings class is imported; the phone class shares its simple
                    // name, so it is written with its full package.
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
                // The superclass handles other ids, but its return value is ignored and every item
                // reports true.
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Called before each display, including when showDialog reuses the cached dialog. For
        // 10001 the message is rebuilt from the SSID connected now; a null SSID leaves the
        // previous text in place.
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

    /*
     * 退出DLNA
     */
    public void exitApp()
    {
        // Only the Yes button continues to closeApp; No closes the prompt and changes nothing.
        AlertDialog mDialog = new AlertDialog.Builder(
                PreferenceBaseActivity.this)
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
       // The progress dialog is requested on the UI thread before the teardown starts on its own
       // thread, which leaves the UI thread free to draw the dialog.
       showDialog(CLOSE_APP);
        Thread exitThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(PreferenceBaseActivity.this);
                SharedPreferences.Editor editor_isrunning = mSharedPreferences.edit();
                // Saves the BSSID reported for the current network; commit writes synchronously,
                // so the value is stored before the process exits.
                editor_isrunning.putString("wifi_bssid",
                        WifiStateManager.getInstance().getConnectedWifiNameByBSSID());
                editor_isrunning.commit();
                // Services are stopped and the current activity cleared before the process ends;
                // readers of getgNowActivity see null from here on.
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
        // Called on ExitThread: it finishes all tracked screens but one, then exits the process
        // with status 0, so no code after it runs.
        ScreenManager.getScreenManager().popAllActivityExceptOne();
        Runtime.getRuntime().exit(0);
    }
}
