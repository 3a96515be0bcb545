package com.huawei.android.dlna.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.util.DLNAServiceManager;

/**
 * Show Body text to copyright activity.
 * 
 */
public class Copyright extends BaseActivity {

    /**
     * Delay in milliseconds between stopping the DLNA service and starting it again after a mode
     * toggle.
     */
    private static final int CTT_RESTART_WAIT = 3000;
    private TextView        copyright;
    private TextView        product;
    private TextView        satoshi;
    private TextView        license;
    private TextView        address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        internalCreate();
    }

    /**
     * The layout is set first because findViewById only finds views in the inflated layout; each
     * text view is then filled from a string resource.
     */
    protected void internalCreate() {
        setContentView(R.layout.copyright);
        copyright = (TextView) findViewById(R.id.copyright);
        product = (TextView) findViewById(R.id.product);
        satoshi = (TextView) findViewById(R.id.satoshi);
        license = (TextView) findViewById(R.id.license);
        address = (TextView) findViewById(R.id.address);

        copyright.setText(R.string.setting_copyright_body);
        product.setText(R.string.setting_copyright_body01);
        satoshi.setText(R.string.setting_copyright_body02);
        license.setText(R.string.setting_copyright_body03);
        address.setText(R.string.setting_copyright_body04);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browser();
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent from the address resource, so the system chooses an app to open
     * it.
     */
    private void browser() {
        Uri myBlogUri = Uri.parse(getString(R.string.BrowserAddress));
        Intent intent = new Intent(Intent.ACTION_VIEW, myBlogUri);
        startActivity(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Each release of key 8 flips the flag, so on becomes off and off becomes on, with a toast
        // naming the new state.
        case KeyEvent.KEYCODE_8:
            final Handler handler = new Handler();
            if (GlobalVariables.isCTT_MODE()) {
                Toast.makeText(Copyright.this, "CTT Unactivation",
                        Toast.LENGTH_SHORT).show();
                GlobalVariables.setCTT_MODE(false);
            } else {
                Toast.makeText(Copyright.this, "CTT Activation",
                        Toast.LENGTH_SHORT).show();
                GlobalVariables.setCTT_MODE(true);
            }
            DLNAServiceManager.destroyDLNAService();
            // The Handler is bound to this thread's looper, so the restart runs 3000 ms after the
            // destroy call has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLNAServiceManager.startDLNAService(true);
                }
            }, CTT_RESTART_WAIT);
            break;
        default:
            break;
        }
        // The superclass result is returned for every key, including key 8.
        return super.onKeyUp(keyCode, event);
    }

}
