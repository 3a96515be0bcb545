/*
 * Shows the UPnP media servers known to the shared MediaController as a gallery, and lets the user
 * open one, upload files to it or view its details. Discovery results come from worker threads
 * (the initial list scan and the DeviceChangeListener callbacks) and are posted as Messages to
 * mHandler, which is the only place mDmsIconList is cleared, added to or removed from before
 * DMSAdapter is notified. A progress dialog is shown on creation and on refresh, and a delayed or
 * per-device CANCEL_PROGRESS_DIALGO message closes it. The listener is registered in onCreate and
 * removed in onDestroy, which also prunes cache files and recycles item bitmaps.
 */
package com.huawei.android.dlna.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.uploader.UploadLocalFileTab;
import com.huawei.android.dlna.uploader.UploadSDFileListActivity;
import com.huawei.android.dlna.util.BitmapUtil;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.MemoryManager;
import com.huawei.android.dlna.util.ReboundGallery;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.std.av.controller.MediaController;

public class DMSFragment extends Fragment {
    private static final String TAG = "DMSActivity";

    /**
     * Message codes for mHandler: UPDATE_ADAPTER empties the list, ADD_DEVICE carries a
     * ListItemInfo in obj, REMOVE_DEVICE carries a Device in obj, and CANCEL_PROGRESS_DIALGO
     * closes the refresh dialog.
     */
    private static final int UPDATE_ADAPTER = 1;

    private static final int ADD_DEVICE = 2;

    private static final int DMS_NULL = 3;

    private static final int REMOVE_DEVICE = 4;

    private static final int CANCEL_PROGRESS_DIALGO = 5;

    /**
     * Only cache files with this name prefix are eligible for the age-based deletion in
     * clearCahceFiles.
     */
    private static final String CACHEFILE_PREFIX = "TN_DMS_";

    private static final String DEVICE_TITLE = "title";

    private static final String DEVICE_INFO = "info";

    /**
     * 3600 * 1000 ms is one hour; a prefixed cache file last modified more than an hour ago is
     * deleted on destroy.
     */
    private static final int CACHEFILE_EXPIRED_PERIOD = 3600 * 1000;

    /**
     * 2 * 1000 ms is the longest the refresh dialog stays up if no device arrives to close it
     * sooner.
     */
    private static final int DELAY_TIME = 2 * 1000;

    private static final int SEARCH_CHAR_SIZE = 40;

    /**
     * Extra key under which the chosen server's UDN is handed to the upload activities.
     */
    public static final String DEVICE_UUID = "device_UUID";

    private DMSAdapter mDmsAdapter = null;

    private DeviceChangeListener mDeviceChangeListener;

    private ReboundGallery mDMSListGallery = null;

    /**
     * Drawable wrapping mDeviceReflectImage, shared as the bottom background of every gallery
     * item; the bitmap itself is recycled in onDestroy.
     */
    private Drawable mRelectImage = null;

    private Bitmap mDeviceReflectImage = null;

    private LayoutInflater mInflater;

    private View mFragmentView = null;

    /**
     * Compared with each device's manufacturer string in getView to choose between the two device
     * icons.
     */
    public static final String COMPANY_HUAWEI = "Huawei Corporation";

    // list which shows in the screen
    private Vector<ListItemInfo> mDmsIconList = new Vector<ListItemInfo>();

    private MediaController mMediaController = MediaController.getInstance();

    private String mSearch_key = null;

    /**
     * Set in onCreate and used as the MIME type of the intent that opens a server.
     */
    private String mMediaType;

    private ProgressDialog mDeviceRefreshProgressDialog;

    private TextView mTipDMS;

    /**
     * True while a dialog from startProgressDialog is pending; deviceRefreshprogress shows no
     * second dialog and starts no second timer while it is set.
     */
    private boolean mDeviceRefreshProgressDialogFlag = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the server scan and shows the dialog; by this point onCreateView has built the
        // adapter that the queued messages will notify.
        UpdateDeviceList();
        deviceRefreshprogress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add listen
        mDeviceChangeListener = new DeviceChangeListener();
        // Registered before the view exists, so early ADD_DEVICE messages only fill mDmsIconList
        // while upDataDMS skips the still-null adapter.
        mMediaController.addDeviceChangeListener(mDeviceChangeListener);
        // Needed for the refresh menu item to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        mMediaType = "neighbor";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept for DMSAdapter.getView, which inflates item layouts with it.
        mInflater = inflater;
        mFragmentView = inflater.inflate(R.layout.peripheral_device_list, container, false);
        // init looks views up in mFragmentView, so it must run after the inflate.
        init();
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any context-menu highlight left over from before the fragment was paused.
        clearSelectedFrame();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.devicestabctivity_menu_refresh: {
                refresh();
            } break;
            default: {
                super.onOptionsItemSelected(item);
            } break;
        }
        // Every item is reported as handled, including ones passed on to super.
        return true;
    }

    private void UpdateDeviceList() {
        // Queued before the worker starts, so the list is emptied before any ADD_DEVICE from this
        // scan is handled, and re-added devices are not dropped as duplicates of stale entries.
        mHandler.sendEmptyMessage(UPDATE_ADAPTER);
        new Thread(new Runnable() {
            public void run() {
                DeviceList dmsListAll = mMediaController.getServerDeviceList();
                int dmsListAllSize = dmsListAll.size();
                // One short thread per server; each posts its ADD_DEVICE and then
                // CANCEL_PROGRESS_DIALGO, so the dialog closes as soon as the first server is
                // listed rather than waiting the full DELAY_TIME.
                for (int n = 0; n < dmsListAllSize; n++) {
                    final Device mDevice = dmsListAll.getDevice(n);
                    Thread DMSUpdateThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ListItemInfo mListItemInfo = new ListItemInfo();
                            mListItemInfo.setDevice(mDevice);
                            Message message = Message.obtain();
                            message.obj = mListItemInfo;
                            message.what = ADD_DEVICE;
                            mHandler.sendMessage(message);

                            mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALGO);
                        }
                    });
                    DMSUpdateThread.start();
                }
                // With no servers, DMS_NULL is posted; mHandler has no case for it, so the empty
                // view set in init is what the user sees.
                if (dmsListAll.size() == 0) {
                    mHandler.sendEmptyMessage(DMS_NULL);
                }
            }
        }).start();
    }

    private void startProgressDialog() {
        // The dialog is indeterminate and its content is replaced by the custom loading layout;
        // the flag is set so overlapping refreshes reuse it.
        mDeviceRefreshProgressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.common_dialog_title_text_tip),
                getString(R.string.DMSContentActivity_wait_dialog_message), true);
        mDeviceRefreshProgressDialog.setContentView(R.layout.loading_dialog);
        mDeviceRefreshProgressDialogFlag = true;
    }

    private void closeProgressDialog() {
        // Can be called repeatedly, for example once per added device; it only dismisses a showing
        // dialog but always clears the flag so the next refresh may show one again.
        if (mDeviceRefreshProgressDialog != null && mDeviceRefreshProgressDialog.isShowing()) {
            mDeviceRefreshProgressDialog.dismiss();
        }
        mDeviceRefreshProgressDialogFlag = false;
    }

    private void deviceRefreshprogress() {
        // When a dialog is already pending nothing happens, so pressing refresh twice within two
        // seconds leaves a single dialog and a single timer.
        if (!mDeviceRefreshProgressDialogFlag) {
            startProgressDialog();
            Thread waitingThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Guarantees the dialog closes after two seconds even when no server
                        // answers; an interrupt only logs and closes it at once.
                        Thread.sleep(DELAY_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALGO);
                }
            });
            waitingThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses without clearing mDeviceRefreshProgressDialogFlag; the flag stays set until
        // the pending CANCEL_PROGRESS_DIALGO message runs closeProgressDialog.
        if (mDeviceRefreshProgressDialog != null && mDeviceRefreshProgressDialog.isShowing()) {
            mDeviceRefreshProgressDialog.dismiss();
        }
    }

    /**
     * Clear the cache files
     */
    private void clearCahceFiles() {
        try {
            File cachePath = getActivity().getCacheDir();
            long totLen = 0;
            boolean deleteState;
            // Prefixed files older than CACHEFILE_EXPIRED_PERIOD are deleted; every other file,
            // prefixed or not, is added to totLen. The current time is read again for each file.
            for (File file : cachePath.listFiles()) {
                long currentTime = System.currentTimeMillis();
                if (file.getName().startsWith(CACHEFILE_PREFIX)
                        && file.lastModified() + CACHEFILE_EXPIRED_PERIOD < currentTime) {
                    deleteState = file.delete();
                    if (!deleteState) {
                        Log.d(TAG, "file is not delete");
                    }
                } else {
                    totLen += file.length();
                }
            }
            // 50 * 1024 * 1024 = 52,428,800 bytes. If the surviving files total at least that,
            // every file in the cache directory is deleted regardless of prefix; 60 MB of fresh
            // files, for example, are all removed.
            if (totLen >= 50 * 1024 * 1024) {
                for (File delFile : cachePath.listFiles()) {
                    deleteState = delFile.delete();
                    if (!deleteState) {
                        Log.d(TAG, "file is not delete");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycle bitmap in Vector
     */
    private void recycleBitmapInVector() {
        if (mDmsIconList != null && mDmsIconList.size() > 0) {
            for (ListItemInfo listItemInfo : mDmsIconList) {
                // Recycles each item's bitmap but leaves the items in the list; callers clear or
                // drop the list afterwards.
                Util.recycleBitmap(listItemInfo.getIconBitmap());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering the listener before releasing resources stops new device messages from
        // being produced during teardown.
        closeProgressDialog();
        mMediaController.removeDeviceChangeListener(mDeviceChangeListener); // remove listener
        clearCahceFiles();
        recycleBitmapInVector();
        if (mDeviceReflectImage != null) {
            // The field is nulled so the recycled bitmap is not referenced again.
            Util.recycleBitmap(mDeviceReflectImage);
            mDeviceReflectImage = null;
        }
    }

    /**
     * Created when the fragment is constructed, so it handles messages on that thread's looper;
     * all list changes go through it, keeping mDmsIconList consistent with what the adapter reads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_ADAPTER: {
                    // Bitmaps are recycled before clear drops the only references to them.
                    recycleBitmapInVector();
                    mDmsIconList.clear();
                    upDataDMS();
                } break;
                case ADD_DEVICE: {
                    ListItemInfo listItemInfo = (ListItemInfo) msg.obj;
                    if (mDmsIconList != null) {
                        boolean isDevInList = false;
                        // Devices are matched by UDN; when the incoming item duplicates an
                        // existing one, its own bitmap is recycled and the existing entry is kept.
                        for (int i = 0; i < mDmsIconList.size(); i++) {
                            if (mDmsIconList.get(i).getDevice().getUDN().
                                    equals(listItemInfo.getDevice().getUDN())) {
                                isDevInList = true;
                                Util.recycleBitmap(listItemInfo.getIconBitmap());
                                break;
                            }
                        }
                        if (!isDevInList) {
                            mDmsIconList.add(listItemInfo);
                        }
                    }
                    // The adapter is notified even when the item was a duplicate.
                    upDataDMS();
                } break;
                case REMOVE_DEVICE: {
                    Device dev = (Device) msg.obj;
                    if (mDmsIconList != null) {
                        ListItemInfo listItemInfo = null;
                        // Removing through the iterator allows deleting every entry with the same
                        // UDN during the scan without a ConcurrentModificationException.
                        Iterator<ListItemInfo> mIterator = mDmsIconList.listIterator();
                        while (mIterator.hasNext()) {
                            listItemInfo = mIterator.next();
                            if (listItemInfo.getDevice().getUDN().equals(dev.getUDN())) {
                                mIterator.remove();
                            }
                        }
                    }
                    upDataDMS();
                } break;
                case CANCEL_PROGRESS_DIALGO: {
                    closeProgressDialog();
                } break;
                default: {
                } break;
            }
        }
    };

    private void init() {
        // The text view becomes the gallery's empty view, so it is shown only while the adapter
        // has no items.
        mTipDMS = (TextView) mFragmentView.findViewById(R.id.tv_no_device);
        mTipDMS.setText(R.string.tip_servernotexist);
        mDMSListGallery = (ReboundGallery) mFragmentView.findViewById(R.id.gallery_device_list);
        mDMSListGallery.setEmptyView(mTipDMS);
        mDmsAdapter = new DMSAdapter();
        mDMSListGallery.setAdapter(mDmsAdapter);
        mDMSListGallery.setOnItemClickListener(new DMSOnItemClickListener());
        mDMSListGallery
                .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) {
                        // The long-pressed item is highlighted through setSelectedFrame before the
                        // menu is inflated, so the user sees which server the menu applies to.
                        int selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                        setSelectedFrame(selectedPosition);
                        // Inflate the context menu from the menu resource
                        getActivity().getMenuInflater().inflate(R.menu.dms_device_current_menu,
                                menu);
                    }
                });
        // Builds mRelectImage, which getView sets as every item's bottom background.
        createReflectImage();
    }

    /**
     * Returns an empty list for a null device, otherwise one map pairing a title label with the
     * friendly name, replaced by an "unknown" string when blank; used by the detail dialog.
     */
    private List<Map<String, Object>> getData(Device device) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        if (device != null) {
            String tittleValue = device.getFriendlyName();
            if (tittleValue == null || "".equals(tittleValue.trim())) {
                tittleValue = getString(R.string.DMS_file_unknown_vale);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(DEVICE_TITLE, getString(R.string.DMS_file_title_name_emotion));
            map.put(DEVICE_INFO, tittleValue);
            list.add(map);
        }

        return list;
    }

    private void openItem(int position) {
        // Only positions 0 to size - 1 are opened; with three servers, position 3 or -1 returns at
        // once.
        if (position < 0 || position > mDmsIconList.size() - 1) {
            return;
        }
        
        ListItemInfo listItemInfo = mDmsIconList.get(position);

        Device nowDevice = null;
        // Looks the device up again by UDN in the controller's current server list so a server
        // that has disappeared is not opened; if several match, the last one wins.
        DeviceList mediarendererlistAll = mMediaController.getServerDeviceList();
        for (int n = 0; n < mediarendererlistAll.size(); n++) {
            Device device = mediarendererlistAll.getDevice(n);
            if (device.getUDN().equals(listItemInfo.getDevice().getUDN())) {
                nowDevice = device;
            }
        }

        if (nowDevice != null) {
            openItem(nowDevice);
        }
    }
    
    private void openItem(Device device) {
        Bundle bundle = new Bundle();
        String dmsDevUDN = device.getUDN();
        String dmsDevFriendlyName = device.getFriendlyName();
        // The extras carry the server's UDN and friendly name plus mSearch_key, and the intent
        // type comes from mMediaType.
        bundle.putString("choiced_server_udn", dmsDevUDN);
        bundle.putString("choiced_server_friendlyname", dmsDevFriendlyName);
        bundle.putString("activity_key", mSearch_key);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mMediaType);
        intent.setClass(getActivity(), DMSContentActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedPosition =
                ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // Returns early when the list shrank between opening the menu and choosing an item, so the
        // get below cannot go out of range.
        if (selectedPosition >= mDmsIconList.size()) {
            return true;
        }

        ListItemInfo listItemInfo = mDmsIconList.get(selectedPosition);
        Device mediarendererDevice = listItemInfo.getDevice();
        // Stays empty when the item has no device, and that empty string is what the upload
        // screens then receive.
        String deviceUUID = "";
        if (mediarendererDevice != null) {
            deviceUUID = mediarendererDevice.getUDN();
        }

        switch (item.getItemId()) {
            case R.id.DMS_DEVICE_OPEN: {
                if (mediarendererDevice != null) {
                    // open the selected media server
                    openItem(mediarendererDevice);
                }
            } break;
            case R.id.DMS_DEVICE_UPLOAD: {
                Intent intent = new Intent();
                // Devices with internal storage get the tabbed upload screen; others get the
                // SD-card file list.
                if (MemoryManager.isHasInternalStorage()) {
                    intent.setClass(getActivity(), UploadLocalFileTab.class);
                } else {
                    intent.setClass(getActivity(), UploadSDFileListActivity.class);
                }
                intent.putExtra(DEVICE_UUID, deviceUUID);
                startActivity(intent);
            } break;
            case R.id.DMS_DEVICE_DETAIL: {
                // Requires the host activity to be a BaseActivity; the list size and position are
                // passed along with the detail data.
                BaseActivity mActivity = (BaseActivity) getActivity();
                mActivity.showDetailDialog(mDmsIconList.size(), selectedPosition,
                        getData(mediarendererDevice));
            } break;
            default: {
            } break;
        }
        // Unlike the early return above, the result here is whatever the superclass returns.
        return super.onContextItemSelected(item);
    }

    private class DMSAdapter extends BaseAdapter {
        /**
         * With mContextSelectedFlag, names the UDN whose item getView draws with the selection
         * frame.
         */
        private String mSelectedUUID = "";

        private boolean mContextSelectedFlag = false;

        public void setContextSelected(String uuid, boolean flag) {
            mSelectedUUID = uuid;
            mContextSelectedFlag = flag;
        }

        @Override
        public int getCount() {
            return mDmsIconList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end yield null, which setSelectedFrame relies on.
            return position >= mDmsIconList.size() ? null : mDmsIconList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItemInfo listItemInfo = (ListItemInfo) getItem(position);
            ReboundGallery.DeviceItemHolder holder;

            // New views get a DeviceItemHolder stored as their tag; recycled views reuse it, and
            // clearSelectedFrame and the item click listener read it back.
            if (convertView == null) {
                holder = new ReboundGallery.DeviceItemHolder();
                convertView = mInflater.inflate(R.layout.peripheral_device_list_item, null);
                holder.mTvDeviceName = (TextView) convertView
                        .findViewById(R.id.device_item_name);
                holder.mIvDeviceIcon = (ImageView) convertView
                        .findViewById(R.id.device_item_icon);
                holder.mRelativeButtom = (RelativeLayout) convertView
                        .findViewById(R.id.bottom_text_icon);
                holder.mIvContentIcon = (ImageView) convertView
                        .findViewById(R.id.device_item_content_icon);
                convertView.setTag(holder);
            } else {
                holder = (ReboundGallery.DeviceItemHolder) convertView.getTag();
            }

            String name = listItemInfo.getDevice().getFriendlyName();
            if (name == null || "".equals(name.trim())) {
                name = getString(R.string.DMS_file_unknown_vale);
            }
            holder.mTvDeviceName.setText(name);

            if (listItemInfo.getDevice().getManufacture().equals(COMPANY_HUAWEI)) {
                holder.mIvDeviceIcon.setBackgroundResource(R.drawable.icon_device_huawei);
            } else {
                holder.mIvDeviceIcon.setBackgroundResource(R.drawable.icon_device_others);
            }

            // call setImageResource() if choiced one DMS
            // mContextSelectedFlag == true means DMS has selected
            String uuid = listItemInfo.getDevice().getUDN();
            // An empty UDN is never highlighted, so setContextSelected("", false) clears every
            // frame.
            if (mContextSelectedFlag && !uuid.equals("") && uuid.equals(mSelectedUUID)) {
                holder.mIvDeviceIcon.setImageResource(R.drawable.frame_device_selected);
            } else {
                // Recycled views are reset here so a frame drawn for an earlier item does not
                // carry over.
                holder.mIvDeviceIcon.setImageDrawable(null);
            }

            holder.mRelativeButtom.setBackgroundDrawable(mRelectImage);
            holder.mRelativeButtom.setFocusable(false);

            holder.mRelativeButtom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().openContextMenu(v);
                }
            });

            // Attaching a click listener makes a view clickable, so clickability is switched off
            // again afterwards; the same applies to the icon below.
            holder.mRelativeButtom.setClickable(false);
            
            holder.mIvDeviceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageView) v).setImageResource(R.drawable.frame_device_selected);
                    // position is captured per bind, so the listener opens the item this view was
                    // last bound to.
                    openItem(position);
                }
            });

            holder.mIvDeviceIcon.setClickable(false);
            return convertView;
        }
    }

    private void createReflectImage() {
        Bitmap bitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.icon_device_free_other);
        mDeviceReflectImage = BitmapUtil.createReflectionImage(bitmap);
        // The decoded source is recycled right after the reflection is built; only
        // mDeviceReflectImage is kept.
        bitmap.recycle();
        mRelectImage = new BitmapDrawable(getResources(), mDeviceReflectImage);
    }

    /** Listen device */
    private class DeviceChangeListener implements org.cybergarage.upnp.device.DeviceChangeListener {
        @Override
        public void deviceAdded(final Device dev) {
            // Only devices of the MediaServer:1 type are tracked; added servers go through a new
            // thread, while removals are posted directly. Unlike the initial scan, an add here
            // does not close the progress dialog.
            if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1")) {
                new Thread(new Runnable() {
                    public void run() {
                        ListItemInfo mListItemInfo = new ListItemInfo();
                        mListItemInfo.setDevice(dev);
                        Message message = Message.obtain();
                        message.obj = mListItemInfo;
                        message.what = ADD_DEVICE;
                        mHandler.sendMessage(message);
                    }
                }).start();
            }
        }

        @Override
        public void deviceRemoved(Device dev) {
            if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1")) {
                Message message = Message.obtain();
                message.obj = dev;
                message.what = REMOVE_DEVICE;
                mHandler.sendMessage(message);
            }
        }
    }

    /** Refresh device */
    public void refresh() {
        // Does not clear the list; newly answering servers arrive through DeviceChangeListener
        // while the dialog is shown.
        mMediaController.search();
        deviceRefreshprogress();
    }

    /** Update data */
    public void upDataDMS() {
        // The adapter is null until onCreateView has run, in which case nothing is redrawn.
        if (mDmsAdapter != null) {
            mDmsAdapter.notifyDataSetChanged();
        }
    }

    // clear the selection frame of all items
    public void clearSelectedFrame() {
        if (mDmsAdapter != null) {
            // Resetting the adapter state only affects later binds, so the loop below also clears
            // the frame on views already on screen.
            mDmsAdapter.setContextSelected("", false);
        }

        for (int i = 0; i < mDMSListGallery.getChildCount(); i++) {
            View child = mDMSListGallery.getChildAt(i);
            if (child != null) {
                ReboundGallery.DeviceItemHolder holder = (ReboundGallery.DeviceItemHolder)child.getTag();
                if (holder != null) {
                    holder.mIvDeviceIcon.setImageDrawable(null);
                }
            }
        }
    }

    public void setSelectedFrame(int Position) {
        // Positions at or past the end give a null item and nothing changes; otherwise the item's
        // UDN is marked and the gallery redrawn.
        ListItemInfo listItemInfo = (ListItemInfo) mDmsAdapter.getItem(Position);
        if (listItemInfo != null) {
            mDmsAdapter.setContextSelected(listItemInfo.getDevice().getUDN(), true);
            upDataDMS();
        }
    }

    class DMSOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * when device item is selected, set the image view's background and call openItem().
         */
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Draws the selection frame as the icon's background rather than its image; getView
            // sets the background again on the next bind, replacing it.
            ReboundGallery.DeviceItemHolder holder = (ReboundGallery.DeviceItemHolder) view.getTag();
            holder.mIvDeviceIcon.setBackgroundResource(R.drawable.frame_device_selected);
            openItem(position);
        }
    }
}
