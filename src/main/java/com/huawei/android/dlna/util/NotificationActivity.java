/*
 * Acts as a pass-through target for the notification. If no current activity is tracked, or the
 * tracked one is finishing, Loading is started with FLAG_ACTIVITY_CLEAR_TOP. In every case this
 * activity finishes at once and never stays on screen.
 */
package com.huawei.android.dlna.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.ui.Loading;

/**
 * 点击Notification弹出的Activity界面. 处理Notification的点击事件.
 * 
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = GlobalVariables.getgNowActivity();
        
        if (activity == null || (activity != null && activity.isFinishing())) {
            Intent intent2 = new Intent(this, Loading.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
        }
        
        finish();
    }

}
