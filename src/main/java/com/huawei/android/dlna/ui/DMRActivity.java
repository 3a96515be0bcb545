/*
 * Shows the UPnP media renderers that MediaController has found and lets the user pick one to hand
 * to RemotePlayerManager. Background threads and library callbacks build ListItemInfo entries and
 * post ADD_DEVICE or REMOVE_DEVICE messages to mHandler. The handler changes mDmrIconList on the
 * UI thread, and DMRAdapter draws it with a radio button on the row whose UDN matches the stored
 * selection. The OK button starts a thread that finds the chosen device by UDN and either beams
 * the current item to it or reruns its existing controller. A progress bar covers each refresh,
 * and onDestroy unregisters the listeners and prunes the cache directory.
 */
package com.huawei.android.dlna.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.player.MusicPlaybackActivity;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.std.av.controller.MediaController;

public class DMRActivity extends BaseActivity {
	/**
	 * Message codes handled by mHandler. DELAY_TIME is the longest the refresh spinner stays up,
	 * in milliseconds.
	 */
	private static final int ADD_DEVICE = 3;
	private static final int REMOVE_DEVICE = 4;
	private static final int CANCEL_PROGRESS_DIALGO = 5;
	private static final int DELAY_TIME = 3000;
	private static final int UPDATE_ADAPTER = 1;
	private static final String CACHEFILE_PREFIX = "TN_DMR_";
	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 ms, the age after which a TN_DMR_ cache file counts as
	 * expired.
	 */
	private static final int CACHEFILE_EXPIRED_PERIOD = 60 * 60 * 1000;
	private static final int DMR_NULL = 2;
	/**
	 * Backs DMRAdapter. Entries are cleared, added and removed only inside mHandler, so those
	 * changes happen on the UI thread.
	 */
	private Vector<ListItemInfo> mDmrIconList = new Vector<ListItemInfo>();
	private Button mOkButton = null;
	private Button mCancelButton = null;
	private Button mRefreshButton = null;
	private ListView mDmrListView = null;
	private ProgressBar mProgressBar = null;
	private DMRAdapter mDmrAdapter = null;
	private TextView mTipDMR;
	private MediaController mMediaController = MediaController.getInstance();
	private RemotePlayerManager mRemotePMR = RemotePlayerManager.getInstance();
	/**
	 * Both mBeamToPlayer and mMediaType come from the intent type. "beamtoplayer" picks the
	 * beaming path on OK, and "neighbor" picks the alternate menu.
	 */
	private String mBeamToPlayer;
	private DeviceChangeListener mDeviceChangeListener;
	private DeviceNotifyListener mDeviceNotifyListener;
	/**
	 * When non-null, the local renderer is listed along with remote ones.
	 */
	private String mOtherDevice_flag = null;
	/**
	 * True while the spinner is shown, so a second refresh does not start another timer.
	 */
	private boolean mDeviceRefreshProgressDialogFlag = false;
	private ProgressDialog mDeviceRefreshProgressDialog;
	private String mMediaType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be called before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dmrlist);
		Intent intent = this.getIntent();
		if (intent != null) {
			mBeamToPlayer = intent.getType();
			mOtherDevice_flag = intent.getStringExtra("activity_key");
			mMediaType = intent.getType();
		}
		// init must run first: the listeners below and deviceRefreshprogress use mDmrAdapter,
		// mProgressBar and the list view that it looks up.
		init();
		mRefreshButton = (Button) findViewById(R.id.devicestabctivity_menu_refresh);
		if (mRefreshButton != null) {
			mRefreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMediaController.search();
					// Sets the selection to its current value. With OK disabled, the rebind that
					// follows turns OK back on only if the selected UDN is still a row.
					mDmrAdapter.setCurrentSelected(mDmrAdapter.currentSelectedPosition);
					mOkButton.setEnabled(false);
					mDmrAdapter.notifyDataSetChanged();
					deviceRefreshprogress();
				}
			});
		}
		mCancelButton = (Button) findViewById(R.id.dialog_cancel);
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		mOkButton = (Button) findViewById(R.id.dialog_ok);
		if (mOkButton != null) {
			mOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							// An empty string means no row has been picked yet, which is the
							// adapter's starting value.
							String uuid = mDmrAdapter.currentSelectedPosition;
							if (!"".equals(uuid)) {
								Device nowDevice = null;
								Device dmrDevice;
								DeviceList mediarendererlistAll = mMediaController
										.getRendererDeviceList();
								// The loop has no break, so if two renderers share a UDN the last
								// one wins.
								for (int n = 0; n < mediarendererlistAll.size(); n++) {
									dmrDevice = mediarendererlistAll
											.getDevice(n);
									String nowDeviceUDN = dmrDevice.getUDN();
									if (nowDeviceUDN.equals(uuid)) {
										nowDevice = dmrDevice;
									}
								}
								if (nowDevice != null) {
									mRemotePMR.setChoicedPlayerFromUI(nowDevice);
									String currentdmrudn = nowDevice.getUDN();
									ListItemInfo listInfo = mRemotePMR
											.getCurrentPlayingItem();
									// Beaming path: the activity was opened with type
									// "beamtoplayer" and something is playing. A new controller is
									// built for that item's media type, and the activity closes
									// either way.
									if (currentdmrudn != null
											&& listInfo != null
											&& "beamtoplayer"
													.equals(mBeamToPlayer)) {
										String mediaType = listInfo
												.getItemMediaType();
										if (mediaType == null) {
											DMRActivity.this.finish();
										} else {
											RemotePlayerManager.RemoteControllerInfo remotecontrinfo = mRemotePMR
													.creatNewRemoteControllerInfo(
															currentdmrudn,
															mRemotePMR
																	.getToPlayItemsList(mediaType));
											mRemotePMR
													.runRemoteController(
															remotecontrinfo,
															mBeamToPlayer);
											DMRActivity.this.finish();
										}
									} else if (currentdmrudn != null
											&& !(mRemotePMR
													.getControlledDmrsMap()
													.isEmpty())) {
										if (mRemotePMR
												.getControlledDmrsMap()
												.containsKey(currentdmrudn)) {
											RemotePlayerManager.RemoteControllerInfo remotecontrinfo = mRemotePMR
													.getRemoteControllerInfo(currentdmrudn);
											mRemotePMR.runRemoteController(
													remotecontrinfo, "");
										} else {
											mHandler.post(new Runnable() {
												public void run() {
													Toast.makeText(
															getApplicationContext(),
															getResources().getString(R.string.All_players_toast),
															Toast.LENGTH_SHORT).show();
												}
											});
										}
									} else {
										// Toasts must be shown from the UI thread
										mHandler.post(new Runnable() {
											public void run() {
												Toast toast = Toast
														.makeText(
																DMRActivity.this,
																getResources()
																		.getString(
																				R.string.All_players_toast),
																Toast.LENGTH_SHORT);
												toast.show();
											}
										});
									}
								}
							}
						}
					});
					thread.start();
				}
			});
		}
		// Builds the first list and shows the spinner before registering the listeners that add
		// and remove devices from then on.
		UpdateDeviceList();
		deviceRefreshprogress();
		mDeviceChangeListener = new DeviceChangeListener();
		mMediaController.addDeviceChangeListener(mDeviceChangeListener);
		mDeviceNotifyListener = new DeviceNotifyListener();
		mMediaController.addNotifyListener(mDeviceNotifyListener);
	}

	/**
	 * Every change to the list, the tip text and the OK button goes through here, so UI work stays
	 * on the main thread.
	 */
	final private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ADAPTER: {
				// Bitmaps are freed before the entries that hold them are dropped.
				recycleBitmapInVector();
				mDmrIconList.clear();
				mTipDMR.setVisibility(View.GONE);
				mOkButton.setEnabled(false);
				mDmrListView.setAdapter(mDmrAdapter);
				break;
			}
			case DMR_NULL: {
				mTipDMR.setVisibility(View.VISIBLE);
				break;
			}
			case ADD_DEVICE: {
				mTipDMR.setVisibility(View.GONE);
				ListItemInfo listItemInfo = (ListItemInfo) msg.obj;
				boolean isDevInList = false;
				if (mDmrIconList != null) {
					for (int i = 0; i < mDmrIconList.size(); i++) {
						// Duplicates are found by UDN. The new entry's bitmap is freed because the
						// entry is thrown away.
						if (mDmrIconList.get(i).getDevice().getUDN()
								.equals(listItemInfo.getDevice().getUDN())) {
							isDevInList = true;
							Util.recycleBitmap(listItemInfo.getIconBitmap());
							break;
						}
					}

					if (!isDevInList) {
						mDmrIconList.add(listItemInfo);
						// 8 and 0 are View.GONE and View.VISIBLE. The list is hidden while the
						// adapter is told about the change, then shown again.
						mDmrListView.setVisibility(8);
						mOkButton.setEnabled(false);
						mDmrAdapter.notifyDataSetChanged();
						mDmrListView.setVisibility(0);
					}
				}
				break;
			}
			case REMOVE_DEVICE: {
				Device dev = (Device) msg.obj;
				if (mDmrIconList != null) {
					// Removes through the iterator so the Vector is not changed under the loop.
					// There is no break, so every entry with that UDN goes.
					for (Iterator<ListItemInfo> iterator = mDmrIconList
							.listIterator(); iterator.hasNext();) {
						ListItemInfo listItemInfo = iterator.next();
						if (listItemInfo.getDevice().getUDN()
								.equals(dev.getUDN())) {
							iterator.remove();
							mDmrListView.setVisibility(8);
							mOkButton.setEnabled(false);
							mDmrAdapter.notifyDataSetChanged();
							mDmrListView.setVisibility(View.VISIBLE);
						}
					}
					// An empty list brings back the "no renderer" tip.
					if (mDmrIconList.size() == 0) {
						mTipDMR.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
			case CANCEL_PROGRESS_DIALGO:
				closeProgressDialog();
				break;
			}
		}
	};

	private void UpdateDeviceList() {

		// Sent before any worker thread starts, so the clear is queued ahead of every ADD_DEVICE
		// that follows.
		mHandler.sendEmptyMessage(UPDATE_ADAPTER);
		new Thread(new Runnable() {
			@Override
			public void run() {
				DeviceList dmrsListAll = mMediaController
						.getRendererDeviceList();
				int dmrsListAllSize = dmrsListAll.size();
				for (int n = 0; n < dmrsListAllSize; n++) {
					final Device mDevice = dmrsListAll.getDevice(n);
					// The local renderer is skipped unless mOtherDevice_flag is set. Each device
					// that passes gets its own thread.
					if (!isLocalDMR(mDevice) || mOtherDevice_flag != null) {
						Thread DMRUpdateThread = new Thread(new Runnable() {
							@Override
							public void run() {
								ListItemInfo listItemInfo = new ListItemInfo();
								listItemInfo.setDevice(mDevice);
								if (mRemotePMR.isControled(mDevice)) {
									listItemInfo.setActiveFlag(true);
								}
								Message message = Message.obtain();
								message.obj = listItemInfo;
								message.what = ADD_DEVICE;
								mHandler.sendMessage(message);
								// Hides the spinner as soon as the first device arrives, without
								// waiting for the three-second timer.
								mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALGO);
							}
						});
						DMRUpdateThread.start();
					}
				}
				// The tip is shown for zero renderers, or for one local renderer that was filtered
				// out. For example, a single local device with a null flag gets no ADD_DEVICE and
				// one DMR_NULL.
				if(dmrsListAllSize == 0){
					mHandler.sendEmptyMessage(DMR_NULL);
				}
				else if(dmrsListAllSize == 1){     
					if(isLocalDMR(dmrsListAll.getDevice(0))){
						if(mOtherDevice_flag == null){
							mHandler.sendEmptyMessage(DMR_NULL);
						}
					}
				}
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// A "neighbor" type gets the other-device menu, and every other type gets the refresh
		// menu.
		if (mMediaType != null && mMediaType.equals("neighbor")) {
			inflater.inflate(R.menu.otherdevice_dmsactivity_menu, menu);
		} else {
			inflater.inflate(R.menu.refresh_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id) {
		case R.id.devicestabctivity_menu_refresh:
			// Unlike the refresh button, this path does not reset the selection or disable OK.
			mMediaController.search();
			deviceRefreshprogress();
			break;
		default:
			// The result from super is ignored, and the method always returns true.
			super.onOptionsItemSelected(item);

		}
		return true;
	}

	private void startProgressDialog() {
		mProgressBar.setVisibility(View.VISIBLE);
		mDeviceRefreshProgressDialogFlag = true;
	}

	@Override
	protected void closeProgressDialog() {
		mProgressBar.setVisibility(View.GONE);
		mDeviceRefreshProgressDialogFlag = false;
	}

	/**
	 * Only one timer runs at a time. After 3000 ms it posts CANCEL_PROGRESS_DIALGO, which does
	 * nothing further if a device arrival already hid the bar.
	 */
	private void deviceRefreshprogress() {
		if (!mDeviceRefreshProgressDialogFlag) {
			startProgressDialog();
			Thread waitingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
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

	private boolean isLocalDMR(Device mDevice) {
		return mMediaController.isLocalMediaRenderer(mDevice);
	}

	/**
	 * Stores the clicked row's UDN rather than its position, so the selection stays with the same
	 * device as rows are added or removed.
	 */
	class DMROnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListItemInfo listItemInfo = (ListItemInfo) mDmrAdapter.getItem(position);
			String uuid = listItemInfo.getDevice().getUDN();						
			mDmrAdapter.setCurrentSelected(uuid);
			// OK is disabled here and turned on again by getView when it draws the checked row.
			mOkButton.setEnabled(false);
			mDmrAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onPause() {
		MusicPlaybackActivity.isBackFromSendFunction = true;
		closeProgressDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The device listeners are removed so library callbacks stop posting to this activity's
		// handler.
		super.onDestroy();
		closeProgressDialog();
		mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
		mMediaController.removeNotifyListener(mDeviceNotifyListener);
		clearCahceFiles();
		recycleBitmapInVector();
	}

	/**
	 * Only frees bitmaps and leaves the entries in place. UPDATE_ADAPTER clears the list after
	 * calling this.
	 */
	private void recycleBitmapInVector() {
		if (mDmrIconList != null && mDmrIconList.size() > 0) {
			for (ListItemInfo listItemInfo : mDmrIconList) {
				Util.recycleBitmap(listItemInfo.getIconBitmap());
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the list when the user returns, since devices may have come or gone while the
		// activity was stopped.
		UpdateDeviceList();
	}

	private class DMRAdapter extends BaseAdapter {
		final LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * Holds a device UDN despite its name. The empty string means nothing is selected.
		 */
		private String currentSelectedPosition = "";
		public void setCurrentSelected(String uuid){
			currentSelectedPosition = uuid;
		}
		
		@Override
		public int getCount() {
			return mDmrIconList != null ? mDmrIconList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDmrIconList != null ? mDmrIconList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not used, so the holder set
			// as the tag is not read back here.
			DMRHolder mHolder = new DMRHolder();
			ListItemInfo listItemInfo = (ListItemInfo) getItem(position);
			View view = mInflater.inflate(R.layout.dmritem, null);
			mHolder.mDMR_name = (TextView) view
					.findViewById(R.id.device_item_name);
			mHolder.mDMR_Radio = (RadioButton) view
					.findViewById(R.id.device_radio);
			view.setTag(mHolder);
			mHolder.mDMR_name.setText(listItemInfo.getDevice()
					.getFriendlyName());
			// Besides checking the radio, this is where OK gets enabled, so it turns on only when
			// the selected device has a visible row.
			if (listItemInfo.getDevice().getUDN().equals(currentSelectedPosition)){
				mHolder.mDMR_Radio.setChecked(true);
				mOkButton.setEnabled(true);
			}else{
				mHolder.mDMR_Radio.setChecked(false);
			}

			return view;
		}
	}

	static class DMRHolder {
		private TextView mDMR_name;
		private RadioButton mDMR_Radio;
	}

	/**
	 * Library callbacks add MediaRenderer:1 devices that are remote, or local ones when
	 * mOtherDevice_flag is set. The entry is built on a new thread and handed to mHandler.
	 */
	private class DeviceChangeListener implements
			org.cybergarage.upnp.device.DeviceChangeListener {

		@Override
		public void deviceAdded(final Device dev) {
			if ((dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1") && !isLocalDMR(dev))
					|| (dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1")
							&& isLocalDMR(dev) && mOtherDevice_flag != null)) {

				Thread DMRAddedThread = new Thread(new Runnable() {
					@Override
					public void run() {
						ListItemInfo listItemInfo = new ListItemInfo();
						listItemInfo.setDevice(dev);
						if (mRemotePMR.isControled(dev)) {
							listItemInfo.setActiveFlag(true);
						}
						Message message = Message.obtain();
						message.obj = listItemInfo;
						message.what = ADD_DEVICE;
						mHandler.sendMessage(message);
					}

				});
				DMRAddedThread.start();

			}
		}

		/**
		 * Only remote renderers are dropped, and they are removed from the controlled map before
		 * the UI update is posted. A local renderer listed because of the flag stays in the list.
		 */
		@Override
		public void deviceRemoved(Device removeDevice) {
			if (removeDevice.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1")
					&& !isLocalDMR(removeDevice)) {
				mRemotePMR.removeFromControlledDmrsMap(removeDevice.getUDN());
				Message message = Message.obtain();
				message.obj = removeDevice;
				message.what = REMOVE_DEVICE;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Registered and unregistered with the controller, but it ignores every SSDP packet it gets.
	 */
	private static class DeviceNotifyListener implements NotifyListener {
		@Override
		public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
		}
	}

	/**
	 * Looks up the views and builds the adapter that onCreate and mHandler use later.
	 */
	private void init() {
		mProgressBar = (ProgressBar) findViewById(R.id.progress_refresh);
		mTipDMR = (TextView) findViewById(R.id.tip_devicefornull);
		mDmrListView = (ListView) findViewById(R.id.share);
		mDmrAdapter = new DMRAdapter();
		mDmrListView.setOnItemClickListener(new DMROnItemClickListener());
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Works in two passes. First it deletes TN_DMR_ files older than an hour and adds up the sizes
	 * of every other file, whatever its name. If that sum is 52,428,800 bytes (50 MB) or more,
	 * every file in the cache directory is deleted. For example, 30 MB plus 25 MB of fresh files
	 * gives 55 MB, which clears everything. Any exception is printed and swallowed so onDestroy
	 * can finish.
	 */
	private void clearCahceFiles() {
		try {
			File[] arr;
			File cachePath = this.getCacheDir();
			long totLen = 0;
			// Delete expired files
			for (File file : cachePath.listFiles()) {
				long currentTime = System.currentTimeMillis();
				if (file.getName().startsWith(CACHEFILE_PREFIX)
						&& (file.lastModified() + CACHEFILE_EXPIRED_PERIOD < currentTime)) {
					file.delete();
				} else {
					// Calculate total size of cache files except files expired
					totLen += file.length();
				}
			}
			// If the remaining cache files total 50 MB or more, clear all cache files.
			if ((totLen >= 50 * 1024 * 1024)) {
				arr = cachePath.listFiles();
				for (File file : arr) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
