/*
 * Shows a dialog-themed activity that asks the user to confirm a playback request, then hands the
 * answer to LocalPlayerManager. The message is chosen from the promote type passed in the intent
 * and filled with the requesting DMC address and the pending media title, both read from the
 * manager's mToPlayContext. OK and Cancel each call postProcessConfirm with the promote type and
 * CONFIRM_OK or CONFIRM_CANCEL, then close the activity.
 */
package com.huawei.android.dlna.player.localplayermanager;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;

public class ConfirmDialog extends BaseActivity {
    private LocalPlayerManager mPmr = null;
    /**
     * Read once in internalCreate; shown as empty text in the message when null.
     */
    private String dmcIP;
    //promoteType: type of this promote, selects the message shown in the TextView
    private int promoteType;
    //intent extra key for the promote type
    public static final String CONFIRMPROMOTETYPE = "confirm_promote_type";
    //number that user press "OK" button in dialog box
    public static final int CONFIRM_OK = 0;
    //number that user press "CANCEL" button in dialog box
    public static final int CONFIRM_CANCEL = 1;
    //Confirm type of this promote
    public static final int CONFIRM_AUTHORIZATION = 2;
    /**
     * Same value as CONFIRM_CANCEL, but the two are used for different things: promote types
     * versus button results.
     */
    public static final int CONFIRM_CONFLICT = 1;

    public static final int CONFIRM_NO = 0;
    /**
     * These type values are passed unchanged to postProcessConfirm; this activity only tells
     * CONFIRM_AUTHORIZATION apart from the rest.
     */
    public static final int CONFIRM_AUTHORIZATION_CONFLICT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // newer platforms install the window decor in Activity.onCreate: ask for the icon first
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        internalCreate();
    }

    protected void internalCreate() {
        // The Holo dialog theme makes this activity float as a dialog over the caller.
        setTheme(android.R.style.Theme_Holo_Dialog);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.confirm_popupwindow);
        // The alert icon fills the left icon slot requested before the content view was set.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

        // With no extra the dialog defaults to the authorization prompt.
        promoteType = getIntent().getIntExtra(CONFIRMPROMOTETYPE, CONFIRM_AUTHORIZATION);// get type of this dialog
        mPmr = LocalPlayerManager.getInstance();// get the controlling context manager

        // Title and address stay empty or null when there is no manager, and both buttons then
        // only close the dialog.
        String title = "";
        if (mPmr != null) {
            dmcIP = mPmr.mToPlayContext.getDmcIpAddr();
            title = mPmr.mToPlayContext.getMediaDetails().getTitle();
        }

        String strTitle = getResources().getString(R.string.common_dialog_title_text_tip);
        setTitle(strTitle);
        // set promotion information
        String promoteStr;
        // Any other type, including CONFIRM_CONFLICT, CONFIRM_NO and
        // CONFIRM_AUTHORIZATION_CONFLICT, gets the conflict message.
        if (promoteType == CONFIRM_AUTHORIZATION) {
            promoteStr = getResources().getString(R.string.confirm_dialog_promote_info_authorization);
            promoteStr = String.format(promoteStr, (dmcIP == null) ? "" : dmcIP, (title == null) ? "" : title);
        } else {
            promoteStr = getResources().getString(R.string.confirm_dialog_promote_info_conflict);
            promoteStr = String.format(promoteStr, (dmcIP == null) ? "" : dmcIP, (title == null) ? "" : title);
        }

        TextView confirm_info = (TextView) findViewById(R.id.confirm_info);
        confirm_info.setText(promoteStr);

        // set buttons
        Button btnOk = (Button) findViewById(R.id.BtnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPmr != null) {
                    // The manager gets the same promote type the dialog was opened with, so it can
                    // tell which request the answer belongs to.
                    mPmr.postProcessConfirm(promoteType, CONFIRM_OK);
                }
                ConfirmDialog.this.finish();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.BtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPmr != null) {
                    mPmr.postProcessConfirm(promoteType, CONFIRM_CANCEL);
                }
                ConfirmDialog.this.finish();
            }
        });

        //  dialog width
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is 85% of the display width, e.g. 720 pixels gives 612; the height is left to the
        // layout.
        lp.width = (int) (display.getWidth() * 0.85);
        getWindow().setAttributes(lp);
    }
}
