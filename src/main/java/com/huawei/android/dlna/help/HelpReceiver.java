/*
 * Answers the help center's finish broadcast by sending an update broadcast that carries this
 * package name and the help title array from resources. A boot-completed broadcast only writes a
 * log line, and any other action is ignored.
 */
package com.huawei.android.dlna.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.android.dlna.R;

public class HelpReceiver extends BroadcastReceiver {

    private static final String FROM_HELPCENTER_INTENT = "com.huawei.android.HelpCenter.update";
    private static final String FORM_HELPCENTER_ACTION = "com.huawei.android.HelpCenter.finish";

    public void onReceive(Context context, Intent intent) {
        final String mAction = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(mAction)) {
            Log.i("HelpReceiver", "Start DLNA application");
        } else if (FORM_HELPCENTER_ACTION.equals(mAction)) {
            Intent pendingIntent = new Intent(FROM_HELPCENTER_INTENT);
            pendingIntent.putExtra("extra_from_package", "com.huawei.android.dlna");
            // The titles are read from resources each time the broadcast arrives, so they follow
            // the device's current configuration.
            String[] item = context.getResources()
                    .getStringArray(R.array.help_center_title);
            pendingIntent.putExtra("help_titles", item);
            context.sendBroadcast(pendingIntent);
        }
    }
}
