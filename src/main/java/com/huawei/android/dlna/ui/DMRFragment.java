/*
 * Shows the media renderers known to the UPnP MediaController as a gallery and lets the user pick
 * one to take over or receive playback. Device entries reach the list only through mHandler.
 * updateDeviceList and DeviceChangeListener build ListItemInfo objects on worker threads and post
 * ADD_DEVICE or REMOVE_DEVICE, so mDmrIconList is changed on the handler's thread before the
 * adapter is notified. onResume and refresh open a progress dialog that a delayed message, or the
 * first posted device, closes. onDestroy detaches the listeners, trims the cache directory and
 * recycles bitmaps.
 */
package com.huawei.android.dlna.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.player.MusicPlaybackActivity;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.util.BitmapUtil;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.ReboundGallery;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.std.av.controller.MediaController;

public class DMRFragment extends Fragment{

	private static final String TAG = "DMRActivity";
	private static final int UPDATE_ADAPTER = 1;
	private static final int DMR_NULL = 2;
	private static final int ADD_DEVICE = 3;
	private static final int REMOVE_DEVICE = 4;
	private static final int CANCEL_PROGRESS_DIALGO = 5;
	private static final String CACHEFILE_PREFIX = "TN_DMR_";
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, so clearCahceFiles treats a prefixed cache file as expired
	 * one hour after its last modification.
	 */
	private static final int CACHEFILE_EXPIRED_PERIOD = 1000 * 60 * 60;

	private View mFragmentView;
	private ReboundGallery mDmrGallery;
	private TextView mTipDMR;
	/**
	 * Holds at most one entry per device UDN, because ADD_DEVICE skips a UDN that is already
	 * present. DMRAdapter reads it directly.
	 */
	private Vector<ListItemInfo> mDmrIconList = new Vector<ListItemInfo>();
	private LayoutInflater mInflater;
	private DMRAdapter mDmrAdapter;
	private DeviceChangeListener mDeviceChangeListener;
	private DeviceNotifyListener mDeviceNotifyListener;
	private MediaController mMediaController = MediaController.getInstance();
	private RemotePlayerManager mRemotePMR = RemotePlayerManager.getInstance();
	private String mOtherDevice_flag = null;
	/**
	 * openItem starts a new beam only when this equals "beamtoplayer"; otherwise it can only
	 * resume an existing controller.
	 */
	private String mBeamToPlayer;
	/**
	 * Filled by AsyncLoadingPhoto and keyed by ImageView id; every value is recycled in onDestroy.
	 */
	private HashMap<Integer, Bitmap> mBitmapHashMaps = new HashMap<Integer, Bitmap>();
	private Bitmap mDeviceReflectImage = null;
	/**
	 * One drawable wrapping mDeviceReflectImage, shared as the bottom background of every gallery
	 * item.
	 */
	private Drawable mRelectImage = null;
	private ProgressDialog mDeviceRefreshProgressDialog;
	/**
	 * Gates deviceRefreshprogress so that repeated resumes or refreshes never open a second dialog
	 * while one is showing.
	 */
	private boolean mDeviceRefreshProgressDialogFlag = false;
	private static final int DELAY_TIME = 2000;

	public static final String COMPANY_HUAWEI = "Huawei Corporation";

	private static final String DEVICE_TITLE = "title";
	private static final String DEVICE_INFO = "info";

	public static final String COMPANY = "Huawei Corporation";

	/**
	 * Created when the fragment is constructed, so messages run on that thread's looper, and list
	 * changes are serialized in the order they were posted.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ADAPTER:
				// Clears the list so the workers started by updateDeviceList can re-add the
				// current devices from scratch.
				mDmrIconList.clear();
				upDataDMS();
				mDmrGallery.setPosition();
				break;
			case ADD_DEVICE:
				ListItemInfo listItemInfo = (ListItemInfo) msg.obj;
				if (mDmrIconList != null) {
					boolean isDevInList = false;
					// Linear scan by UDN. For example, if the initial scan and deviceAdded both
					// post the same renderer, the second ADD_DEVICE finds the UDN and is dropped.
					for (int i = 0; i < mDmrIconList.size(); i++) {
						if (mDmrIconList.get(i).getDevice().getUDN().equals(listItemInfo.getDevice().getUDN())) {
							isDevInList = true;
							break;
						}
					}
					if (!isDevInList) {
						mDmrIconList.add(listItemInfo);
					}
				}
				upDataDMS();
				break;
			case REMOVE_DEVICE:
				Device dev = (Device) msg.obj;
				if (mDmrIconList != null) {
					// Removing through the iterator lets the loop drop every entry with this UDN
					// without a ConcurrentModificationException.
					Iterator mIterator = mDmrIconList.listIterator();
					while (mIterator.hasNext()) {
						ListItemInfo mListItemInfo = (ListItemInfo) mIterator.next();
						if (mListItemInfo.getDevice().getUDN().equals(dev.getUDN())) {
							mIterator.remove();
						}
					}
				}
				upDataDMS();
				break;
			case CANCEL_PROGRESS_DIALGO:
				closeProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	Thread mInitThread = new Thread(new Runnable() {

		@Override
		public void run() {
			updateDeviceList();
		}
	});

	/**
	 * UPDATE_ADAPTER is posted before any worker starts, so the clear is queued ahead of every
	 * ADD_DEVICE those workers send. The background thread then starts one thread per renderer.
	 */
	public void updateDeviceList() {
		mHandler.sendEmptyMessage(UPDATE_ADAPTER);
		new Thread(new Runnable() {
			public void run() {
				DeviceList dmrsListAll = mMediaController.getRendererDeviceList();
				int dmrsListAllSize = dmrsListAll.size();

				for (int n = 0; n < dmrsListAllSize; n++) {
					final Device mDevice = dmrsListAll.getDevice(n);
					Thread DMRUpdateThread = new Thread(new Runnable() {
						@Override
						public void run() {

							ListItemInfo mListItemInfo = new ListItemInfo();
							mListItemInfo.setDevice(mDevice);
							// Renderers that RemotePlayerManager already controls are flagged, so
							// getView shows the on-play icon for them.
							if (mRemotePMR.isControled(mDevice)) {
								mListItemInfo.setActiveFlag(true);
							}
							Message message = Message.obtain();
							message.obj = mListItemInfo;
							message.what = ADD_DEVICE;
							mHandler.sendMessage(message);

							// Every device thread also asks for the dialog to close, so it
							// disappears as soon as the first renderer is posted, often before
							// DELAY_TIME.
							mHandler.sendEmptyMessage(CANCEL_PROGRESS_DIALGO);
						}
					});
					DMRUpdateThread.start();
				}

				// DMR_NULL is posted when there are no renderers, or when there is just the local
				// one and mOtherDevice_flag is null.
				if (dmrsListAllSize == 0 || (dmrsListAllSize == 1 && isLocalDMR(dmrsListAll.getDevice(0)) && mOtherDevice_flag == null)) {
					mHandler.sendEmptyMessage(DMR_NULL);
				}
			}
		}).start();
	}

	/**
	 * When the fragment is detached, getActivity is null, so no dialog is shown and the flag stays
	 * false. The dialog is indeterminate, and its content is replaced with the loading_dialog
	 * layout.
	 */
	private void startProgressDialog() {
		if (getActivity() != null) {
			mDeviceRefreshProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.common_dialog_title_text_tip), getString(R.string.DMSContentActivity_wait_dialog_message), true);
			mDeviceRefreshProgressDialog.setContentView(R.layout.loading_dialog);
			mDeviceRefreshProgressDialogFlag = true;
		}
	}

	/**
	 * Can be called any number of times. dismiss runs only while the dialog is showing, and the
	 * flag is cleared either way so the next refresh can open a new dialog.
	 */
	private void closeProgressDialog() {
		if (mDeviceRefreshProgressDialog != null && mDeviceRefreshProgressDialog.isShowing()) {
			mDeviceRefreshProgressDialog.dismiss();
		}
		mDeviceRefreshProgressDialogFlag = false;
	}

	/**
	 * Opens the dialog and starts a thread that sleeps DELAY_TIME (2000 ms) before posting the
	 * close message, so the dialog lasts at most about two seconds. An interrupt only ends the
	 * wait early.
	 */
	private void deviceRefreshprogress() {
		if (!mDeviceRefreshProgressDialogFlag) {
			startProgressDialog();
			Thread waitingThread = new Thread(new Runnable() {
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
	 * A function for release the bitmap when activity is destroy
	 */
	private void recycleBitmapInVector() {
		if (mDmrIconList != null && mDmrIconList.size() > 0) {
			Iterator<ListItemInfo> itDevice = mDmrIconList.iterator();
			while (itDevice.hasNext()) {
				Util.recycleBitmap(itDevice.next().getIconBitmap());
			}
		}
	}

	/**
	 * A function for release the bitmap when activity is destroy
	 */
	private void recycleBitmapInHashMap() {
		if (mBitmapHashMaps != null && mBitmapHashMaps.size() > 0) {
			Collection<Bitmap> collections = mBitmapHashMaps.values();
			Iterator<Bitmap> itBitmap = collections.iterator();
			while (itBitmap.hasNext()) {
				Util.recycleBitmap(itBitmap.next());
			}
		}
	}

	/**
	 * Needs mFragmentView to be inflated first. The tip view is shown whenever the adapter count
	 * is zero.
	 */
	private void init() {
		mTipDMR = (TextView) mFragmentView.findViewById(R.id.tv_no_device);
		mDmrGallery = (ReboundGallery) mFragmentView.findViewById(R.id.gallery_device_list);
		mDmrGallery.setEmptyView(mTipDMR);
		mDmrAdapter = new DMRAdapter();
		mDmrGallery.setAdapter(mDmrAdapter);
		mDmrGallery.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Marks the pressed item, through setSelectedFrame, before the menu appears, so
				// getView draws its selection frame.
				final int selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				setSelectedFrame(selectedPosition);
				menu.addSubMenu(0, R.id.DMS_DEVICE_DETAIL, 0, R.string.DMS_detials_file);
			}
		});
		mInitThread.setName("DMRActivity mInitThread");
		createReflectImage();
	}

	/**
	 * Accepts indexes 0 to size-1 and looks the device up again in the controller's current list
	 * by UDN. If the renderer has disappeared, nowDevice stays null and nothing happens; if
	 * several devices match, the last one wins.
	 */
	private void openItem(int position) {

		if (position >= 0 && position <= mDmrIconList.size() - 1) {
			ListItemInfo listItemInfo = mDmrIconList.get(position);
			Device nowDevice = null;
			DeviceList mediarendererlistAll = mMediaController.getRendererDeviceList(); // 先得到所有dmr 然后跟选中的dmr
																						// 比较udn相同就取出它
			for (int n = 0; n < mediarendererlistAll.size(); n++) {
				Device device = mediarendererlistAll.getDevice(n);
				if (device.getUDN().equals(listItemInfo.getDevice().getUDN())) { // 如果字符串相同
					nowDevice = device;
				}
			}
			if (nowDevice != null) {
				mRemotePMR.setChoicedPlayerFromUI(nowDevice);
				String currentdmrudn = nowDevice.getUDN(); // 选中的dmr 的 uuid
				ListItemInfo listInfo = mRemotePMR.getCurrentPlayingItem(); // 正在播放的音乐的ListInfo
				// Beam mode with an item playing builds a new controller from the queued items of
				// the same media type. Otherwise an already controlled renderer is resumed with an
				// empty mode, and any other renderer only gets the toast.
				if (currentdmrudn != null && listInfo != null && "beamtoplayer".equals(mBeamToPlayer)) {
					String mediaType = listInfo.getItemMediaType();
					if (mediaType != null) {
						RemotePlayerManager.RemoteControllerInfo remotecontrinfo = mRemotePMR.creatNewRemoteControllerInfo(currentdmrudn, mRemotePMR.getToPlayItemsList(mediaType));

						mRemotePMR.runRemoteController(remotecontrinfo, mBeamToPlayer);
					}
				} else if (currentdmrudn != null && !mRemotePMR.getControlledDmrsMap().isEmpty()) {

					if (mRemotePMR.getControlledDmrsMap().containsKey(currentdmrudn)) {
						RemotePlayerManager.RemoteControllerInfo remotecontrinfo = mRemotePMR.getRemoteControllerInfo(currentdmrudn);
						mRemotePMR.runRemoteController(remotecontrinfo, "");
					} else {

						Toast.makeText(getActivity(), getResources().getString(R.string.All_players_toast), Toast.LENGTH_SHORT).show();
					}

				} else {

					Toast.makeText(getActivity(), getResources().getString(R.string.All_players_toast), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The first pass deletes expired prefixed files and sums the sizes of all the files it keeps.
	 * If that sum reaches the limit, the second pass deletes every file in the cache directory,
	 * prefixed or not. For example, 40 MB kept leaves the directory as it is, while 60 MB empties
	 * it. Any exception, including a null listFiles result, is caught and printed.
	 */
	private void clearCahceFiles() {
		try {
			File cachePath = getActivity().getCacheDir();
			long totLen = 0;
			for (File file : cachePath.listFiles()) {
				long currentTime = System.currentTimeMillis();
				if (file.getName().startsWith(CACHEFILE_PREFIX) && (file.lastModified() + CACHEFILE_EXPIRED_PERIOD) < currentTime) {
					boolean deleteState = file.delete();
					if (!deleteState) {
						Log.d(TAG, "file delete is not delete");
					}
				} else {
					totLen += file.length();
				}
			}
			// cache larger than 50 MB: delete everything
			if (totLen >= 52428800L) {
				for (File file : cachePath.listFiles()) {
					boolean deleteState = file.delete();
					if (!deleteState) {
						Log.d(TAG, "file delete is not delete");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onOptionsItemSelected receives the refresh menu item.
		setHasOptionsMenu(true);

		mDeviceChangeListener = new DeviceChangeListener();
		// Registered here and removed in onDestroy, so device events arrive for the whole life of
		// the fragment, not only while its view exists.
		mMediaController.addDeviceChangeListener(mDeviceChangeListener);
		mDeviceNotifyListener = new DeviceNotifyListener();
		mMediaController.addNotifyListener(mDeviceNotifyListener);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Returns true for every item, including those passed on to super.
		switch (itemId) {
		case R.id.devicestabctivity_menu_refresh:
			refresh();
			break;

		default:
			super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIonstanceState) {
		mInflater = inflater;
		mFragmentView = inflater.inflate(R.layout.peripheral_device_list, container, false);
		init();
		return mFragmentView;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reuses onResume, so a rotation reopens the dialog and rebuilds the device list.
		onResume();
	}

	@Override
	public void onResume() {
		super.onResume();
		deviceRefreshprogress();
		updateDeviceList();
	}

	@Override
	public void onPause() {

		// Set on every pause, whether or not a renderer was chosen.
		MusicPlaybackActivity.isBackFromSendFunction = true; // 判断从投映界面返回
		closeProgressDialog();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeProgressDialog();
		// Listeners are removed before the bitmaps are recycled. Messages already posted can still
		// reach mHandler.
		mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
		mMediaController.removeNotifyListener(mDeviceNotifyListener);
		clearCahceFiles();
		recycleBitmapInHashMap();
		recycleBitmapInVector();
		if (mDeviceReflectImage != null) {
			Util.recycleBitmap(mDeviceReflectImage);
			// Nulled after recycling so the field no longer points at a recycled bitmap.
			mDeviceReflectImage = null;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final int selectedPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		// The list can shrink through REMOVE_DEVICE between opening the menu and choosing an item.
		// The event is then consumed without acting.
		if (selectedPosition >= mDmrIconList.size()) {
			return true;
		}

		ListItemInfo listItemInfo = mDmrIconList.get(selectedPosition);
		Device device = listItemInfo.getDevice();
		String udn = device.getUDN();
		switch (item.getItemId()) {
		case R.id.DMS_DEVICE_DETAIL:
			BaseActivity mActivity = (BaseActivity) getActivity();
			// Passes the list size, the chosen position and a single-row detail list for this
			// device.
			mActivity.showDetailDialog(mDmrIconList.size(), selectedPosition, getData(device));
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns one map holding the title label and the friendly name, or the "unknown" string when
	 * the name is null or blank. A null device yields an empty list.
	 */
	private List<Map<String, Object>> getData(Device device) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String tittleValue = null;
		if (device != null) {
			tittleValue = device.getFriendlyName();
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

	public void refresh() {
		// search starts a new discovery whose results arrive through DeviceChangeListener, while
		// updateDeviceList rebuilds from the devices already known.
		mMediaController.search();
		deviceRefreshprogress();
		updateDeviceList();
	}

	private class DeviceChangeListener implements org.cybergarage.upnp.device.DeviceChangeListener {
		/**
		 * Only MediaRenderer:1 devices are accepted. The entry is built on its own thread and
		 * posted as ADD_DEVICE, where a duplicate UDN is dropped.
		 */
		public void deviceAdded(final Device dev) {

			if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1") || (dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1") && mOtherDevice_flag != null)) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						ListItemInfo mListItemInfo = new ListItemInfo();
						mListItemInfo.setDevice(dev);
						if (mRemotePMR.isControled(dev)) {
							mListItemInfo.setActiveFlag(true);
						}
						Message message = Message.obtain();

						// add lisitiem to dmeList
						message.obj = mListItemInfo;
						message.what = ADD_DEVICE;
						mHandler.sendMessage(message);
					}
				}).start();
			}

		}

		public void deviceRemoved(Device dev) {
			// The local renderer is never removed here. Its controller entry is dropped from the
			// controlled map before the list removal is posted.
			if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1") && !isLocalDMR(dev)) {
				mRemotePMR.removeFromControlledDmrsMap(dev.getUDN());
				Message message = Message.obtain();
				// remove item from dmelist
				message.obj = dev;
				message.what = REMOVE_DEVICE;
				mHandler.sendMessage(message);
			}
		}

	}

	/**
	 * UPnP device notify listener
	 * 
	 */
	private static class DeviceNotifyListener implements NotifyListener {
		/**
		 * Empty body, so SSDP notifications trigger no action.
		 */
		public void deviceNotifyReceived(SSDPPacket ssdpPacket) {

		}
	}

	/**
	 * UPnP media renderer adapter
	 * 
	 * @see BaseAdapter
	 * 
	 */
	private class DMRAdapter extends BaseAdapter {

		/**
		 * Selection frame state. It is set by setSelectedFrame and reset to "" and false by
		 * clearSelectedFrame.
		 */
		private String mSelectedUUID = "";
		private boolean mContextSelectedFlag = false;

		public void setContextSelected(String uuid, boolean flag) {
			mSelectedUUID = uuid;
			mContextSelectedFlag = flag;
		}

		@Override
		public int getCount() {
			return (mDmrIconList != null) ? mDmrIconList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mDmrIconList != null) ? mDmrIconList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids shift when earlier entries are removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ListItemInfo listItemInfo = (ListItemInfo) getItem(position);

			ReboundGallery.DeviceItemHolder holder = null;
			// A recycled view keeps its holder in the tag, so the findViewById lookups run once
			// per inflated view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.peripheral_device_list_item, null);
				holder = new ReboundGallery.DeviceItemHolder();
				holder.mTvDeviceName = (TextView) convertView.findViewById(R.id.device_item_name);
				holder.mIvDeviceIcon = (ImageView) convertView.findViewById(R.id.device_item_icon);
				holder.mIvContentIcon = (ImageView) convertView.findViewById(R.id.device_item_content_icon);
				holder.mRelativeButtom = (RelativeLayout) convertView.findViewById(R.id.bottom_text_icon);
				convertView.setTag(holder);
			} else {
				holder = (ReboundGallery.DeviceItemHolder) convertView.getTag();
			}

			// Every field is reset on each bind, because a recycled view may still show another
			// device's state.
			holder.mIvContentIcon.setVisibility(View.GONE);
			holder.mTvDeviceName.setText(listItemInfo.getDevice().getFriendlyName());
			holder.mRelativeButtom.setBackgroundDrawable(mRelectImage);

			// Four icons come from two checks: whether the manufacturer string equals
			// COMPANY_HUAWEI, and whether the active flag is set.
			if (listItemInfo.getDevice().getManufacture().equals(COMPANY_HUAWEI)) {
				if (listItemInfo.getActiveFlag()) {
					holder.mIvDeviceIcon.setBackgroundResource(R.drawable.icon_device_onplay_huawei);
				} else {
					holder.mIvDeviceIcon.setBackgroundResource(R.drawable.icon_device_free_huawei);
				}
			} else {
				if (listItemInfo.getActiveFlag()) {
					holder.mIvDeviceIcon.setBackgroundResource(R.drawable.icon_device_onplay_others);
				} else {
					holder.mIvDeviceIcon.setBackgroundResource(R.drawable.icon_device_free_other);
				}
			}

			String uuid = listItemInfo.getDevice().getUDN();
			// The frame is drawn as the image over the background icon. An empty uuid never
			// matches, so the "" set by clearSelectedFrame shows no frame.
			if (mContextSelectedFlag && !uuid.equals("") && uuid.equals(mSelectedUUID)) {
				holder.mIvDeviceIcon.setImageResource(R.drawable.frame_device_selected);
			} else {
				holder.mIvDeviceIcon.setImageDrawable(null);
			}

			// The listener is created again on each bind so that it captures this position.
			holder.mIvDeviceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openItem(position);
				}
			});
			// setOnClickListener makes the view clickable, so this call switches clicking back off
			// after the listener is attached.
			holder.mIvDeviceIcon.setClickable(false);
			holder.mRelativeButtom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().openContextMenu(v);
				}
			});

			holder.mRelativeButtom.setClickable(false);
			return convertView;
		}
	}

	/**
	 * Loads a bitmap in the background from the URL string held in the ImageView's tag, stores it
	 * under the view id, then sets it on the view if it is not null.
	 */
	class AsyncLoadingPhoto extends AsyncTask<ImageView, Integer, Bitmap> {

		private ImageView mImageView;

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			mImageView = params[0];
			Bitmap mBitmap = Util.getWebPhoto((String) mImageView.getTag());
			if (mBitmapHashMaps != null) {
				// Runs off the UI thread. A later load for the same view id replaces the map
				// entry.
				mBitmapHashMaps.put(params[0].getId(), mBitmap);
			}
			return mBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				mImageView.setImageBitmap(result);
			}
		}
	}

	public void upDataDMS() {
		// Does nothing until init has created the adapter.
		if (mDmrAdapter != null) {
			mDmrAdapter.notifyDataSetChanged();
		}
	}

	private void createReflectImage() {
		// Only the reflection is kept, so the decoded source icon is recycled right after the
		// reflection is made from it.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_device_free_other);
		mDeviceReflectImage = BitmapUtil.createReflectionImage(bitmap);
		bitmap.recycle();
		mRelectImage = new BitmapDrawable(getResources(), mDeviceReflectImage);
	}

	public void setSelectedFrame(int position) {
		// getItem returns null only when mDmrIconList is null.
		ListItemInfo listItemInfo = (ListItemInfo) mDmrAdapter.getItem(position);
		if (listItemInfo != null) {
			mDmrAdapter.setContextSelected(listItemInfo.getDevice().getUDN(), true);
			upDataDMS();
		}
	}

	public void clearSelectedFrame() {
		if (mDmrAdapter != null) {
			mDmrAdapter.setContextSelected("", false);
		}
		// Clears the frame on the visible children directly, instead of notifying the adapter.
		for (int i = 0; i < mDmrGallery.getChildCount(); i++) {
			View child = mDmrGallery.getChildAt(i);
			if (child != null) {
				ReboundGallery.DeviceItemHolder holder = (ReboundGallery.DeviceItemHolder) child.getTag();
				if (holder != null) {
					holder.mIvDeviceIcon.setImageDrawable(null);
				}
			}
		}
	}

}
