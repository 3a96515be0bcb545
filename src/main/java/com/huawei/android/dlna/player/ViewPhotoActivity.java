package com.huawei.android.dlna.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.downloader.MimeTypeTable;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.Util;

import org.cybergarage.upnp.std.av.renderer.AVTransport;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

/**
 * Local photo viewer started by LocalPlayerManager for images: play_mode 2 when the user opened
 * the photo from a server (DMP), 1 when a controller pushed it to this phone's renderer (DMR).
 * LocalPlayerManager hands it the renderer's commands: a new URI is shown in place, a remote stop
 * closes it. The photo is fetched from its URL on a worker thread.
 */
public class ViewPhotoActivity extends BaseActivity implements LocalPlayerManager.OnCommandListener {
    private static final String TAG = "ViewPhotoActivity";

    private static final int PLAY_MODE_DMR = 1;

    private static final int PLAY_MODE_DMP = 2;

    private static final int SHOW_PHOTO = 1;

    private static final int PHOTO_ERROR = 2;

    private static final String KEY_URL = "url";

    private LocalPlayerManager mPlayerManager = null;

    private ImageView mPhotoView = null;

    private LinearLayout mButtonBar = null;

    private ImageView mDownload = null;

    private ImageView mButtonPrev = null;

    private ImageView mButtonNext = null;

    private ImageView mButtonBeam = null;

    private Bitmap mPhotoBitmap = null;

    private String mURL;

    private String mFileName;

    private int mPlayMode;

    /**
     * False only when a stop for replay closes the viewer: the playing context then already
     * belongs to the next player, so onDestroy neither reports a stop nor resets it.
     */
    boolean needResetPlayingContext = true;

    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_PHOTO:
                closeProgressDialog();
                Bitmap bitmap = (Bitmap) msg.obj;
                // A photo that arrives after a newer one was asked for is dropped.
                if (isFinishing() || !msg.getData().getString(KEY_URL).equals(mURL)) {
                    Util.recycleBitmap(bitmap);
                    break;
                }
                mPhotoView.setImageBitmap(bitmap);
                Util.recycleBitmap(mPhotoBitmap);
                mPhotoBitmap = bitmap;
                if (mPlayMode == PLAY_MODE_DMR) {
                    AVTransport.updateAndNotifyTransportState("PLAYING");
                }
                break;
            case PHOTO_ERROR:
                closeProgressDialog();
                Toast.makeText(ViewPhotoActivity.this, R.string.Photo_ErrMessage_emotion,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.photo_viewer);

        mPlayerManager = LocalPlayerManager.getInstance();
        mPlayerManager.addOnCommandListener(this);

        initViews();
        showPhoto(getIntent());
    }

    /**
     * The activity is singleTop: a photo started while the viewer is on top is shown in it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPhoto(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeProgressDialog();
        mPlayerManager.removeOnCommandListener(this);
        if (needResetPlayingContext) {
            mPlayerManager.notifyForStopByUI(true);
        }
        mPhotoView.setImageBitmap(null);
        Util.recycleBitmap(mPhotoBitmap);
        mPhotoBitmap = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        return true;
    }

    private void initViews() {
        mPhotoView = (ImageView) findViewById(R.id.iv_photo1);
        mButtonBar = (LinearLayout) findViewById(R.id.button_bar);
        mDownload = (ImageView) findViewById(R.id.btn_download);
        mDownload.setOnClickListener(mDownloadOnClickListener);
        mButtonPrev = (ImageView) findViewById(R.id.btn_pre_photo);
        mButtonPrev.setOnClickListener(mPrevOnClickListener);
        mButtonNext = (ImageView) findViewById(R.id.btn_next_photo);
        mButtonNext.setOnClickListener(mNextOnClickListener);
        mButtonBeam = (ImageView) findViewById(R.id.btn_beam);
        mButtonBeam.setOnClickListener(mBeamOnClickListener);
    }

    private void showPhoto(Intent intent) {
        mPlayMode = intent.getIntExtra("play_mode", PLAY_MODE_DMP);
        mFileName = intent.getStringExtra("file_name");
        // A pushed photo is driven by its controller, so the buttons are only offered in DMP mode.
        mButtonBar.setVisibility(mPlayMode == PLAY_MODE_DMR ? View.GONE : View.VISIBLE);
        setTitle(mFileName);
        loadPhoto(intent.getStringExtra(LocalPlayerManager.KEY_INTENT_MEDIA_URI));
    }

    /**
     * Fetches the photo off the UI thread; an HTTP URL is downloaded, anything else is read as a
     * file. The result comes back to mHandler with the URL it was fetched for.
     */
    private void loadPhoto(final String url) {
        mURL = url;
        if (url == null) {
            mHandler.sendEmptyMessage(PHOTO_ERROR);
            return;
        }
        showProgressDialog();
        new Thread("load photo") {
            public void run() {
                Bitmap bitmap;
                if (url.startsWith("http")) {
                    bitmap = Util.getWebPhoto(url);
                } else {
                    bitmap = BitmapFactory.decodeFile(Uri.parse(url).getPath());
                }
                if (bitmap == null) {
                    Log.i(TAG, "cannot load " + url);
                    mHandler.sendEmptyMessage(PHOTO_ERROR);
                    return;
                }
                Message msg = Message.obtain();
                msg.what = SHOW_PHOTO;
                msg.obj = bitmap;
                msg.getData().putString(KEY_URL, url);
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Moves the active flag to the given item of the play list and shows it. Returns false when
     * there is no such item.
     */
    private boolean showOtherPhoto(ListItemInfo listItemInfo) {
        if (listItemInfo == null) {
            return false;
        }
        ListItemInfo currentListItemInfo = mPlayerManager
                .getCurrentPlayingItem(LocalPlayerManager.TYPE_IMAGE);
        if (currentListItemInfo != null) {
            currentListItemInfo.setActiveFlag(false);
        }
        ResourceNode resNode = listItemInfo.getItemNode().getTopQualityResourceNode();
        listItemInfo.setActiveFlag(true);
        mFileName = listItemInfo.getItemName();
        // titled as LocalPlayerManager titles the first photo: a title without a suffix gets the
        // one of its MIME type
        String suffix = (resNode == null) ? null : MimeTypeTable.mimeTable.get(resNode.getContentFormat());
        if (mFileName != null && mFileName.lastIndexOf(".") == -1 && suffix != null) {
            mFileName += suffix;
        }
        setTitle(mFileName);
        loadPhoto(resNode == null ? null : resNode.getURL());
        return true;
    }

    View.OnClickListener mDownloadOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mPlayerManager.download();
            Toast.makeText(ViewPhotoActivity.this, R.string.downloading_ticker_emotion,
                    Toast.LENGTH_SHORT).show();
        }
    };

    View.OnClickListener mPrevOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!showOtherPhoto(mPlayerManager.getPrevPlayingItem(LocalPlayerManager.TYPE_IMAGE))) {
                Toast.makeText(ViewPhotoActivity.this, R.string.photo_the_first,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener mNextOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!showOtherPhoto(mPlayerManager.getNextPlayingItem(LocalPlayerManager.TYPE_IMAGE))) {
                Toast.makeText(ViewPhotoActivity.this, R.string.photo_the_last,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener mBeamOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mPlayerManager.playToOtherDMR();
        }
    };

    /**
     * Commands from LocalPlayerManager, which may call from the renderer's threads: play and pause
     * only report the state to the controller, stop closes the viewer unless it is the local stop
     * that comes before a new URI, and SETURI_PLAY shows the new photo. Others return false.
     */
    public boolean onCommand(int command, Bundle in, Bundle out) {
        boolean ret = false;
        switch (command) {
        case LocalPlayerManager.COMMAND_PLAY:
            if (mPlayMode == PLAY_MODE_DMR) {
                AVTransport.updateAndNotifyTransportState("PLAYING");
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_PAUSE:
            if (mPlayMode == PLAY_MODE_DMR) {
                AVTransport.updateAndNotifyTransportState("PAUSED_PLAYBACK");
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_STOP:
            String stopType = "";
            if (in != null) {
                stopType = in.getString(LocalPlayerManager.STOP_TYPE);
            }
            // The local stop is followed by SETURI_PLAY, so the viewer stays for the next photo.
            // Finishing here, not through the handler, lets a player started right after a
            // replay stop be a new instance rather than this finishing one.
            if (LocalPlayerManager.STOP_REMOTE.equals(stopType)) {
                finish();
            } else if (!LocalPlayerManager.STOP_LOCAL.equals(stopType)) {
                needResetPlayingContext = false;
                finish();
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_SETURI_PLAY:
            if (in != null) {
                final String url = in.getString(LocalPlayerManager.KEY_INTENT_MEDIA_URI);
                final String fileName = in.getString("file_name");
                mHandler.post(new Runnable() {
                    public void run() {
                        mFileName = fileName;
                        setTitle(mFileName);
                        loadPhoto(url);
                    }
                });
            }
            ret = true;
            break;
        default:
            break;
        }
        return ret;
    }
}
