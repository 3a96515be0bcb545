package com.huawei.android.dlna.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.Util;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

/**
 * Controls a photo shown on another renderer. RemotePlayerManager starts it with the renderer's
 * UDN for image items; the photo list and its current index are that renderer's
 * RemoteControllerInfo. It shows which photo is on which renderer, pushes the previous or next
 * photo through MediaController.play, downloads the shown one, or stops the renderer.
 */
public class PhotoToOtherDeviceActivity extends BaseActivity {
    private static final int SHOW_PHOTO_INFO = 1;

    private static final int CLOSE_PROGRESSDIALOG = 2;

    private static final String PHOTO_NAME = "photo_name";

    private static final String PHOTO_INFO = "photo_info";

    private MediaController mMediaController = MediaController.getInstance();

    private RemotePlayerManager mRemotePMR = RemotePlayerManager.getInstance();

    private RemotePlayerManager.RemoteControllerInfo mMediaRemoteController;

    private Device mControlledDmr;

    private String mControlledDmrUdn;

    private int mCurrentPlayingIndex;

    private ListItemInfo currentPlayItemInfo = null;

    private ImageView mPhotoImage;

    private TextView mPhotoName;

    private TextView mPhotoInfo;

    private Bitmap mPhotoBitmap = null;

    private DeviceChangeListener mDeviceChangeListener;

    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_PHOTO_INFO:
                String title = msg.getData().getString(PHOTO_NAME);
                mPhotoName.setText(title);
                setTitle(title);
                mPhotoInfo.setText(String.format(
                        getResources().getString(R.string.photo_to_info_text),
                        msg.getData().getString(PHOTO_INFO)));
                // The old bitmap is recycled only after the view holds the new one.
                Bitmap bitmap = (Bitmap) msg.obj;
                mPhotoImage.setImageBitmap(bitmap);
                Util.recycleBitmap(mPhotoBitmap);
                mPhotoBitmap = bitmap;
                break;
            case CLOSE_PROGRESSDIALOG:
                closeProgressDialog();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Without a controller for the given renderer UDN the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.photo_to_view);
        initViews();

        Intent intent = getIntent();
        mControlledDmrUdn = intent.getStringExtra(RemotePlayerManager.EXTRA_CONTROLLED_DMR_UDN);
        mMediaRemoteController = mRemotePMR.getRemoteControllerInfo(mControlledDmrUdn);
        if (mMediaRemoteController == null) {
            finish();
        } else {
            mControlledDmr = mMediaRemoteController.getRemoteControlDMR();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDeviceChangeListener = new DeviceChangeListener();
        mMediaController.addDeviceChangeListener(mDeviceChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
    }

    /**
     * The shown photo is read again, since another screen may have changed this renderer's
     * photo while the activity was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaRemoteController != null) {
            displayPhotoInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeProgressDialog();
        mPhotoImage.setImageBitmap(null);
        Util.recycleBitmap(mPhotoBitmap);
        mPhotoBitmap = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        return true;
    }

    private void initViews() {
        mPhotoImage = (ImageView) findViewById(R.id.photo_to_view_image);
        mPhotoName = (TextView) findViewById(R.id.photo_to_name_text);
        mPhotoInfo = (TextView) findViewById(R.id.photo_to_info_text);
        findViewById(R.id.photo_to_back_button).setOnClickListener(new PhotoBackButtonClickListener());
        findViewById(R.id.photo_to_next_button).setOnClickListener(new PhotoNextButtonClickListener());
        findViewById(R.id.photo_to_cancel_button).setOnClickListener(new PhotoStopButtonClickListener());
        findViewById(R.id.button_download).setOnClickListener(new PhotoDownloadButtonClickListener());
    }

    /**
     * Reads the current photo of the renderer and fetches it off the UI thread. The name, the
     * renderer's name and the bitmap (null if it cannot be fetched) go to mHandler.
     */
    private void displayPhotoInfo() {
        new Thread("get photo") {
            public void run() {
                // Also syncs mCurrentPlayingIndex with the controller, which the back and next
                // buttons depend on.
                mCurrentPlayingIndex = mMediaRemoteController.getCurrentItemNodeIndex();
                ListItemInfo currentPlayListItem = mMediaRemoteController.getPlayListForDmr()
                        .get(mCurrentPlayingIndex);
                currentPlayItemInfo = currentPlayListItem;

                Bitmap bitmap = null;
                ResourceNode resNode = currentPlayListItem.getItemNode().getTopQualityResourceNode();
                if (resNode != null) {
                    bitmap = Util.getWebPhoto(resNode.getURL());
                }

                Message msg = Message.obtain();
                msg.what = SHOW_PHOTO_INFO;
                msg.obj = bitmap;
                Bundle bundle = new Bundle();
                bundle.putString(PHOTO_NAME, currentPlayListItem.getItemName());
                bundle.putString(PHOTO_INFO, mControlledDmr.getFriendlyName());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Pushes the photo at mCurrentPlayingIndex to the renderer on a worker thread and shows it
     * once the renderer has taken it. The loading dialog is closed either way.
     */
    private void playAndDisplayPhotoInfo() {
        showProgressDialog();
        ListItemInfo itemInfo = mMediaRemoteController.getPlayListForDmr().get(mCurrentPlayingIndex);
        final ItemNode itemnode = itemInfo.getItemNode();
        final String itemnodemetadata = itemInfo.getItemNodeMetaData();

        new Thread("play") {
            public void run() {
                if (mMediaController.play(mControlledDmr, itemnode, itemnodemetadata)) {
                    displayPhotoInfo();
                }
                mHandler.sendEmptyMessage(CLOSE_PROGRESSDIALOG);
            }
        }.start();
    }

    class PhotoBackButtonClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // At index 0 there is no previous photo.
            if (mCurrentPlayingIndex > 0) {
                mMediaRemoteController.setCurrentItemNodeIndex(mCurrentPlayingIndex - 1);
                mCurrentPlayingIndex = mMediaRemoteController.getCurrentItemNodeIndex();
                playAndDisplayPhotoInfo();
            } else {
                Toast.makeText(PhotoToOtherDeviceActivity.this, R.string.photo_the_first,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    class PhotoNextButtonClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (mCurrentPlayingIndex < mMediaRemoteController.getItemNodeCount() - 1) {
                mMediaRemoteController.setCurrentItemNodeIndex(mCurrentPlayingIndex + 1);
                mCurrentPlayingIndex = mMediaRemoteController.getCurrentItemNodeIndex();
                playAndDisplayPhotoInfo();
            } else {
                Toast.makeText(PhotoToOtherDeviceActivity.this, R.string.photo_the_last,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    class PhotoStopButtonClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // The stop goes over the network on its own thread. The renderer entry is removed and
            // the activity closes without waiting for the result.
            new Thread("stop") {
                public void run() {
                    mMediaController.stop(mControlledDmr);
                }
            }.start();

            mRemotePMR.removeFromControlledDmrsMap(mControlledDmrUdn);
            finish();
        }
    }

    class PhotoDownloadButtonClickListener implements View.OnClickListener {
        public void onClick(View view) {
            ListItemInfo itemInfo = currentPlayItemInfo;
            if (itemInfo != null) {
                DownloadManager.getInstance().addDownloadItem(itemInfo.getDevice(),
                        itemInfo.getItemNode());
                Toast.makeText(PhotoToOtherDeviceActivity.this, R.string.downloading_ticker_emotion,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the activity when the controlled renderer leaves the network; any renderer that
     * leaves is dropped from the controlled map.
     */
    private class DeviceChangeListener implements org.cybergarage.upnp.device.DeviceChangeListener {
        public void deviceAdded(Device dev) {
        }

        public void deviceRemoved(Device dev) {
            if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1")) {
                if (dev.getUDN().equals(mControlledDmrUdn)) {
                    finish();
                }
                mRemotePMR.removeFromControlledDmrsMap(dev.getUDN());
            }
        }
    }
}
