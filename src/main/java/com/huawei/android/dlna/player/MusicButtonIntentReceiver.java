package com.huawei.android.dlna.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * customized receiver class which extends BroadcastReceiver to register system
 * KeyEvent intent then distinguish which key was pressed and broadcast have
 * been taken over by the current listener.
 */

public class MusicButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        Intent intentMusic = new Intent();
        KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Intents without a key event are ignored whatever their action.
        if (keyEvent != null) {
            Log.e("intentAction ======== ", intentAction);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

                int keyCode = keyEvent.getKeyCode();
                int action = keyEvent.getAction();

                // Only play and pause are mapped. Any other key leaves the action null, so nothing
                // is sent and the broadcast is not aborted.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        intentMusic.setAction("com.huawei.android.dlna.musicservicecommand.play");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        intentMusic.setAction("com.huawei.android.dlna.musicservicecommand.pause");
                        break;
                    default:
                        break;
                }
                if (intentMusic.getAction() != null) {
                    // The command is sent only on key down, so one press does not send it twice,
                    // but the key-up event is still consumed below.
                    if (action == KeyEvent.ACTION_DOWN) {
                        context.sendBroadcast(intentMusic);
                    }
                    // abortBroadcast is only valid on ordered broadcasts.
                    if (isOrderedBroadcast())
                        //running abortBroadcast would make the intent not being broadcasted anymore.
                        abortBroadcast();
                }
            }
        }
    }
}
