/*
 * Builds a grid of top-level media folders gathered from every UPnP media server known to the
 * shared MediaController, filtered by the media type given in the launching intent. For each
 * server, a background thread picks an entry container (the audio, image or video root, or the
 * server root), pages through its children and reports each folder to the UI Handler. All changes
 * to the shared mItemInfos list that come from these messages are applied in mHandler on the
 * thread that created the activity, and the GridViewAdapter reads that same list. Servers that
 * appear or disappear while the activity is resumed are added or removed through a device change
 * listener, and tapping a folder opens DMSContentActivity on it.
 */
package com.huawei.android.dlna.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.util.ListItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.controller.server.BrowseResult;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.xml.Node;

/**
 * The activity is driven by its Handler: worker threads never touch the grid directly but post
 * ADD_ONE_ITEM, ADD_ITEM_LIST, REMOVE_ONE_ITEM and finish messages, and the progress dialog is
 * shown and hidden only from those messages or from menu actions.
 */
public class ContentsEntryActivity extends BaseActivity
{
	/**
	 * Page size for every browse request, both the single root browse in fetchEntryNodeId and each
	 * page of fetchAllContainers.
	 */
	private static final int REQUESTED_COUNT = 16;
	/**
	 * A page counts as failed when the browse returns null; paging stops once more than this many
	 * failures happen in a row.
	 */
	private static final int RETRY_TIMES = 5;

	private static final String SEARCH_UDN = "search_udn";

	private static final String SORT_CRITERIA_TITLE = "+dc:title";
	private static final String SORT_CRITERIA_ID = "";

	/**
	 * Menu ids used by onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_OPEN = 0;
	private static final int CONTEXT_MENU_OPEN_FOLDER = 5;
	private static final int CONTEXT_MENU_DETIALS = 3;
	private static final int CONTEXT_MENU_FOLDER_DETAILS = 6;

	/**
	 * Property filter sent with every browse so the server returns resource, date, artist, child
	 * count and size details along with each object.
	 */
	private static final String mFilter = "res,desc,"
			+ "dc:date,upnp:genre,upnp:album,upnp:albumArtURI,upnp:actor,dc:creator,upnp:author,upnp:artist,upnp:originalTrackNumber,"
			+ "upnp:searchClass,upnp:writeStatus,@childCount,res@size,res@resolution,res@duration";

	/**
	 * Object id of the server root container, also used as the fallback entry when no matching
	 * media root is found.
	 */
	private static final String ROOT_NODE_ID = "0";

	/**
	 * What codes for mHandler; each one names the step it performs on the UI thread.
	 */
	private static final int MSG_UPDATE_DATA_FINISHED = 1;
	private static final int MSG_UPDATE_DATA_START = 2;
	private static final int MSG_NOTIFY_DATA_CHANGE = 3;
	private static final int MSG_IS_TIMEOUT = 5;
	private static final int ADD_ONE_ITEM = 6;
	private static final int ADD_ITEM_LIST = 7;
	private static final int REMOVE_ONE_ITEM = 8;

	private static final int MSG_STOP_PROGRESS = 9;

	private static final String INFO = "info";
	private static final String TITLE = "title";

	// search
	private String mDmsUDN;

	/**
	 * Set in onDestroy and checked by the paging loop in fetchAllContainers, so background fetches
	 * stop asking for further pages after the activity is gone.
	 */
	private boolean mIsStop = false;

	// Component
	private GridView mGridView;
	private TextView mEmptyView;
	private LayoutInflater mInflater;
	private Context mContext;
	private GridViewAdapter mGridViewAdapter;
	private String mCurTitle = null;
	private DeviceList mAllDms = null;

	/**
	 * Backing list for the grid adapter, context menu, click listener and details dialog; a grid
	 * position is an index into this list.
	 */
	private ArrayList<ListItemInfo> mItemInfos = new ArrayList<ListItemInfo>();

	private MyProgressDialog mProgressDialog = null;

	/**
	 * Shared controller through which all device lookups, browse calls and listener registration
	 * go.
	 */
	private MediaController mMediaController = MediaController.getInstance();

	private static final String BEAM_TO_PLAYER = "beamtoplayer";

	private String mMediaType;

	private String mType;

	private MenuItem mDownloadButton;
	private MenuItem mExitBrowseButton;

	/**
	 * A fresh listener is made on every resume and removed on pause, so server changes only reach
	 * this screen while it is in the foreground.
	 */
	private DMSChangeListener mDeviceChangeListener;

	/**
	 * The start message is only queued here and is handled after onCreate returns, by which point
	 * initView has created mProgressDialog, so progress() finds the dialog ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(R.drawable.bg_port);

		// show the loading progress
		mHandler.sendEmptyMessage(MSG_UPDATE_DATA_START);

		initMembers();
		initView();
		// Must run after initMembers, because the worker thread reads mAllDms and mMediaType that
		// initMembers fills.
		initDeviceAndData();

		setTitle();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mDeviceChangeListener = new DMSChangeListener();
		mMediaController.addDeviceChangeListener(mDeviceChangeListener);
	}

	/**
	 * Reads the media type from the intent into both mMediaType and mType, and takes a cloned
	 * snapshot of the controller's server list so the startup loop walks a list that later device
	 * events do not change.
	 */
	private void initMembers()
	{
		Intent intent = this.getIntent();
		if (null != intent)
		{
			mMediaType = intent.getType();
			mType = intent.getType();
			intent.getStringExtra("activity_key");
		}

		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = this.getApplicationContext();
		mAllDms = (DeviceList) mMediaController.getServerDeviceList().clone();
	}

	/**
	 * Loops over the snapshot on a single named thread, resolving each server's entry container
	 * and then starting a separate fetch thread per server. With an empty snapshot no finish
	 * message is ever sent, so the progress dialog stays up until its own timer ends the activity.
	 */
	private void initDeviceAndData()
	{
		Thread initThread = new Thread(new Runnable()
		{
			public void run()
			{
				int dmsNum = mAllDms.size();
				for (int i = 0; i < dmsNum; i++)
				{
					Device dev = mAllDms.getDevice(i);
					String entryNodeId = fetchEntryNodeId(dev);
					// A null entry id means the server gave no root browse result or the media
					// type is not audio, image or video, and that server is skipped.
					if (entryNodeId != null)
					{
						fetchData(dev, entryNodeId);
					}
				}
			}
		});
		initThread.setName("MyDmsContent initDeviceAndData");
		initThread.start();
	}

	/**
	 * When some MediaServer is found, convert the container of
	 * the specific DMS to the Icons, which is displayed in the GridView .
	 * @param dev
	 */
	private void addDeviceContainers(Device dev)
	{
		String entryNodeId = fetchEntryNodeId(dev);
		if (entryNodeId != null)
		{
			fetchData(dev, entryNodeId);
		}
	}

	/**
	 * Remove the container of the Icons, which is displayed in the GridView .
	 * @param dev
	 */
	private void removeDeviceContainers(Device dev)
	{
		// Runs on the UI thread from the REMOVE_ONE_ITEM message; it removes every grid entry
		// whose device has the same UDN as the removed server, using the iterator so removal
		// during the walk is allowed.
		if (dev == null)
			return;
		String devUDN = dev.getUDN();
		if (devUDN == null)
			return;
		//Remove all container-icons and its meta if this device matches
		Iterator<ListItemInfo> it = mItemInfos.iterator();
		while (it.hasNext())
		{
			ListItemInfo item = it.next();

			Device itemDev = item.getDevice();
			if (itemDev != null && devUDN.equals(itemDev.getUDN()))
			{
				//find and remove this
				it.remove();
			}
		}
	}

	/**
	 * Chooses the screen title from the intent type; a null type leaves the default title and any
	 * other value shows the app name.
	 */
	private void setTitle()
	{
		if (mMediaType != null)
		{
			if (mMediaType.equals("audio"))
			{
				setTitle(R.string.mainactivity_audio);
			}
			else if (mMediaType.equals("video"))
			{
				setTitle(R.string.mainactivity_video);
			}
			else if (mMediaType.equals("image"))
			{
				setTitle(R.string.mainactivity_photo);
			}
			else
			{
				setTitle(R.string.app_name);
			}
		}
	}

	/**
	 * Wires the grid to the adapter, click listener and context menu, hides the empty tip until a
	 * fetch finishes, and builds the non-cancelable loading dialog.
	 */
	private void initView()
	{
		setContentView(R.layout.filebrowse_mainview);

		mGridView = (GridView) findViewById(R.id.filelist_mainview);
		prepareAdapter();

		mGridView.setOnItemClickListener(new FileItemClickListener());

		mEmptyView = (TextView) this.findViewById(R.id.tip_devicefornull);
		mEmptyView.setText(R.string.no_content);
		mEmptyView.setVisibility(View.GONE);

		registerForContextMenu(mGridView);

		mProgressDialog = new MyProgressDialog(ContentsEntryActivity.this);
		mProgressDialog.setTitle(R.string.common_dialog_title_text_tip);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.DMSContentActivity_wait_dialog_message));
	}

	/**
	 * Loading dialog that ends the activity on its own if it stays visible for too long, and also
	 * ends the activity when Back is pressed while it shows.
	 */
	private class MyProgressDialog extends ProgressDialog
	{
		/**
		 * Time limit in milliseconds: if show() is not followed by dismiss() within 12 seconds,
		 * the timer task posts the timeout toast and finishes the activity.
		 */
		private long SHOWING_MAX_TIME = 12000;
		private Timer mTimer;
		private TimerTask mTimerTask;

		public MyProgressDialog(Context context)
		{
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.loading_dialog);
		}

		@Override
		public void onBackPressed()
		{
			if (this.isShowing())
			{
				this.dismiss();
			}

			// Detaching the adapter before finishing stops the grid from drawing entries while
			// worker threads may still be posting changes.
			mGridView.setAdapter(null);
			mGridView.invalidate();
			ContentsEntryActivity.this.finish();
		}

		/**
		 * Each show schedules a new one-shot task; the timer object is reused when it already
		 * exists and created otherwise.
		 */
		@Override
		public void show()
		{
			super.show();
			mTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					mHandler.sendEmptyMessage(MSG_IS_TIMEOUT);
					ContentsEntryActivity.this.finish();
					if (MyProgressDialog.this.isShowing())
					{
						MyProgressDialog.this.dismiss();
					}
				}
			};

			if (mTimer == null)
			{
				mTimer = new Timer();
			}
			mTimer.schedule(mTimerTask, SHOWING_MAX_TIME);
		}

		/**
		 * Cancels the pending timeout task and drops the timer, so the next show builds a new
		 * timer. For example, a refresh that shows the dialog and gets a stop message after 3
		 * seconds never hits the 12-second timeout.
		 */
		@Override
		public void dismiss()
		{
			super.dismiss();

			if (mTimer != null)
			{
				mTimerTask.cancel();
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	/**
	 * Reuses the single adapter instance so the grid always shows the live mItemInfos list; called
	 * again after each fetch finishes.
	 */
	private void prepareAdapter()
	{
		mGridViewAdapter = mGridViewAdapter == null ? new GridViewAdapter() : mGridViewAdapter;
		mGridView.setAdapter(mGridViewAdapter);
	}

	/**
	 * Browses the given container's direct children on its own thread and, once paging ends, posts
	 * one finish message, so with several servers the dialog is hidden and the empty tip updated
	 * after the first server is done.
	 */
	private void fetchData(final Device dev, final String containerId)
	{
		if (dev == null || containerId == null) //it`s DMS host`s wrong.
		{
			return;
		}

		new Thread(new Runnable()
		{
			public void run()
			{
				fetchAllContainers(dev, containerId, "BrowseDirectChildren", mFilter, 0,
						SORT_CRITERIA_ID, mItemInfos);
				mHandler.sendEmptyMessage(MSG_UPDATE_DATA_FINISHED);
			}

		}).start();
	}

	/**
	 * Pages through the children of objectID and turns them into grid entries. Each page is
	 * checked: if the first child is an "object.container.all" container, only that one folder is
	 * posted and paging stops. While pages hold only containers each container is posted as it is
	 * parsed; as soon as any page holds an item, paging stops and one synthetic "all media files"
	 * entry that stands for objectID itself is posted instead.
	 */
	protected void fetchAllContainers(Device dev, String objectID, String browseFlag, String filter, int startIndex,
			String sortCriteria, ArrayList<ListItemInfo> itemList)
	{
		int requestedCount = REQUESTED_COUNT;

		BrowseResult browseResult = null;
		boolean isFirstResult = true;
		boolean isOnlyShowAllFolder = false;

		boolean onlyHasContainer = false;
		int iTotalMatched = 0;
		int iRetryTime = 0;
		int iStartIndex = startIndex;

		ArrayList<ListItemInfo> tmpList = new ArrayList<ListItemInfo>();

		// Paging example: with 40 total matches and 16 per page, requests start at 0, 16 and 32,
		// iStartIndex becomes 16, 32 and 40, and the loop ends when 40 is no longer below 40.
		do
		{
			browseResult = mMediaController.browseForReturnBrowseResult(dev, objectID, browseFlag, filter,
					iStartIndex, requestedCount, sortCriteria);

			// A null result counts as a failure and jumps to the loop test. On the very first
			// request iTotalMatched is still 0 and onlyHasContainer is still false, so a failed
			// first browse ends the loop at once and leads to the "all media files" entry with a
			// child count of 0.
			if (browseResult == null)
			{
				iRetryTime++;
				continue;
			}

			iRetryTime = 0;

			iTotalMatched = browseResult.getTotalMatches();
			int iResultLen = browseResult.getNumberReturned();

			iStartIndex += iResultLen;

			// Only the first successful page records the DIDL-Lite namespace header for this
			// device and is checked for the "all" container case.
			if (isFirstResult)
			{
				mMediaController.setDeviceDIDLLiteHeader(dev,
						mMediaController.getDIDILiteNameSpace(browseResult.getResultStr()));

				isFirstResult = false;
				Node node = mMediaController.getNodeBrowseResult(browseResult.getResultStr());

				if (node != null && node.getNNodes() > 0)
				{
					Node firstNode = node.getNode(0);
					if (ContainerNode.isContainerNode(firstNode))
					{
						ContainerNode cnode;
						cnode = new ContainerNode();
						cnode.set(firstNode);
						// When the server offers a container of class "object.container.all" as
						// the first child, that one folder is shown for this server and the flag
						// skips the posting that follows the loop.
						if ("object.container.all".equalsIgnoreCase(cnode.getUPnPClass()))
						{
							addItemToList(dev, firstNode, itemList);
							isOnlyShowAllFolder = true;
							notifyDataChange();
							break;
						}
					}
				}
			}

			// The return value decides whether paging continues: false as soon as one page
			// contains an item.
			onlyHasContainer = parseResultForContainers(dev, browseResult, tmpList);
		} while (iStartIndex < iTotalMatched && iRetryTime <= RETRY_TIMES && !mIsStop && onlyHasContainer);

		// The list message goes out only when every page held containers only; otherwise the
		// single folder entry built below is posted, holding the total match count as its child
		// count.
		if (!isOnlyShowAllFolder)
		{
			if (onlyHasContainer)
			{
				Message msg = Message.obtain();
				msg.obj = tmpList;
				msg.what = ADD_ITEM_LIST;
				mHandler.sendMessage(msg);
			}
			else
			{

				ListItemInfo listItemInfo = new ListItemInfo();
				listItemInfo.setDevice(dev);
				listItemInfo.setItemName("all media files");
				listItemInfo.setContainer(true);
				listItemInfo.setContainerId(objectID);
				listItemInfo.setChildCountOfContainer(iTotalMatched);
				listItemInfo.setIconUri("file");

				Message msg = Message.obtain();
				msg.what = ADD_ONE_ITEM;
				msg.obj = listItemInfo;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Walks the nodes of one page and hands each container to addItemToList until the first item
	 * node is met; at that point it clears the given list and returns false. Nodes that come
	 * before the item on that page have already been posted by addItemToList.
	 */
	private boolean parseResultForContainers(Device dev, BrowseResult result, List<ListItemInfo> itemList)
	{
		boolean onlyHasContainer = true;
		if (result != null && itemList != null)
		{
			Node node = mMediaController.getNodeBrowseResult(result.getResultStr());

			if (node != null)
			{
				Node singleItem;
				int iNodeNumber = node.getNNodes();
				for (int iFor = 0; iFor < iNodeNumber; iFor++)
				{
					singleItem = node.getNode(iFor);
					if (ItemNode.isItemNode(singleItem))
					{
						onlyHasContainer = false;
						itemList.clear();
						break;
					}
					addItemToList(dev, singleItem, itemList);
				}
			}
		}

		return onlyHasContainer;
	}

	/**
	 * Asks the UI thread to refresh the grid; safe to call from worker threads because it only
	 * posts a message.
	 */
	protected void notifyDataChange()
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_CHANGE);
		}
	}

	/**
	 * Builds a folder entry for a container node and posts it straight to the Handler as
	 * ADD_ONE_ITEM; item nodes and other node types are ignored, and the fileList argument is not
	 * written here.
	 */
	protected void addItemToList(Device device, Node xmlNode, List<ListItemInfo> fileList)
	{

		if (!ItemNode.isItemNode(xmlNode))
		{
			if (ContainerNode.isContainerNode(xmlNode))
			{
				ContainerNode cnode;
				cnode = new ContainerNode();
				cnode.set(xmlNode);

				ListItemInfo listItemInfo = new ListItemInfo();
				listItemInfo.setDevice(device);
				listItemInfo.setItemName(cnode.getTitle());
				listItemInfo.setContainer(true);
				listItemInfo.setContainerId(cnode.getID());
				listItemInfo.setChildCountOfContainer(cnode.getChildCount());
				listItemInfo.setIconUri("file");

				Message msg = Message.obtain();
				msg.what = ADD_ONE_ITEM;
				msg.obj = listItemInfo;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Finds the container to start browsing on one server. It reads the first page of the root's
	 * children sorted by title and records an id for audio, image and video whenever a container's
	 * UPnP class ends with that type or its lowercased title holds one of the listed English or
	 * localized keywords. The id matching the intent's media type is returned, the root id when
	 * none matched, or null for any other media type.
	 */
	private String fetchEntryNodeId(Device dev)
	{
		String entryNodeId = "";
		String musicRoot = "";
		String videoRoot = "";
		String photoRoot = "";

		if (dev == null)
		{
			return null;
		}

		BrowseResult browseResult = mMediaController.browseForReturnBrowseResult(dev, ROOT_NODE_ID,
				"BrowseDirectChildren", mFilter, 0, REQUESTED_COUNT, SORT_CRITERIA_TITLE);
		if (browseResult == null)
		{
			return null;
		}

		// Only the first REQUESTED_COUNT root children are examined, and a later match for the
		// same type replaces an earlier one.
		int count = browseResult.getNContentNodes();
		for (int i = 0; i < count; i++)
		{
			Node xmlNode = browseResult.getContentNode(i);
			ContentNode contentNode = null;
			if (ContainerNode.isContainerNode(xmlNode))
			{
				contentNode = new ContainerNode();
			}
			if (contentNode != null)
			{
				((ContainerNode) contentNode).set(xmlNode);

				String title = ((ContainerNode) contentNode).getTitle().toLowerCase();
				// The checks run in this order, so a title such as "music video" is recorded as
				// the audio root and never reaches the video check.
				if (((ContainerNode) contentNode).getUPnPClass().endsWith("audio") || title.contains("music")
						|| title.contains("audio") || title.contains("音频") || title.contains("音頻"))
				{
					musicRoot = ((ContainerNode) contentNode).getID();
				}
				else if (((ContainerNode) contentNode).getUPnPClass().endsWith("image") || title.contains("photo")
						|| title.contains("pictures") || title.contains("image") || title.contains("图片")
						|| title.contains("圖片"))
				{
					photoRoot = ((ContainerNode) contentNode).getID();
				}
				else if (((ContainerNode) contentNode).getUPnPClass().endsWith("video") || title.contains("video")
						|| title.contains("movie") || title.contains("录像") || title.contains("錄像"))
				{
					videoRoot = ((ContainerNode) contentNode).getID();
				}
			}
		}

		if ("audio".equals(mMediaType))
		{
			if (musicRoot == "")
			{
				entryNodeId = ROOT_NODE_ID;
			}
			else
			{
				entryNodeId = musicRoot;
			}
		}
		else if ("image".equals(mMediaType))
		{
			if (photoRoot == "")
			{
				entryNodeId = ROOT_NODE_ID;
			}
			else
			{
				entryNodeId = photoRoot;
			}
		}
		else if ("video".equals(mMediaType))
		{
			if (videoRoot == "")
			{
				entryNodeId = ROOT_NODE_ID;
			}
			else
			{
				entryNodeId = videoRoot;
			}
		}
		else
		{
			entryNodeId = null;
		}

		return entryNodeId;
	}

	/**
	 * Created during construction on the activity's thread, so every case below runs on the UI
	 * thread and is the only place that changes mItemInfos for fetched or removed folders.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case ADD_ONE_ITEM:
				{
					ListItemInfo item = (ListItemInfo) msg.obj;
					mItemInfos.add(item);
					notifyDataChange();
					break;
				}
				// The posted list is emptied after copying because the worker keeps the same list
				// object.
				case ADD_ITEM_LIST:
				{
					@SuppressWarnings("unchecked")
					ArrayList<ListItemInfo> list = (ArrayList<ListItemInfo>) msg.obj;
					mItemInfos.addAll(list);
					list.clear();
					notifyDataChange();
					break;
				}
				case REMOVE_ONE_ITEM:
				{
					Device dev = (Device) msg.obj;
					removeDeviceContainers(dev);
					notifyDataChange();
					break;
				}
				case MSG_NOTIFY_DATA_CHANGE:
				{
					mGridViewAdapter.notifyDataSetChanged();
					break;
				}
				// Rebinds the adapter, scrolls to the top, hides the loading dialog and shows the
				// empty tip when no folder has been added yet.
				case MSG_UPDATE_DATA_FINISHED:
				{
					prepareAdapter();
					mGridViewAdapter.notifyDataSetChanged();
					mGridView.setSelection(0);
					stopProgress();

					if (mGridViewAdapter.getCount() == 0)
					{
						mEmptyView.setVisibility(View.VISIBLE);
					}
					else
					{
						mEmptyView.setVisibility(View.GONE);
					}
					break;
				}
				// Posted by the dialog's timeout task just before it finishes the activity.
				case MSG_IS_TIMEOUT:
					Toast.makeText(ContentsEntryActivity.this, getString(R.string.loading_timeout), Toast.LENGTH_LONG).show();
					break;
				case MSG_UPDATE_DATA_START:
					progress();
					break;
				case MSG_STOP_PROGRESS:
					stopProgress();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Paired with the registration in onResume.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
	}

	/**
	 * Dismissing here also cancels the dialog's pending timeout task.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopProgress();
		mIsStop = true; // stop fetch
	}

	/**
	 * Shows the loading dialog unless it is already showing or the activity is finishing, so
	 * repeated start messages do not schedule extra timeout tasks.
	 */
	@SuppressWarnings("deprecation")
	private void progress()
	{
		if (mProgressDialog != null && !mProgressDialog.isShowing() && !isFinishing())
		{
			mProgressDialog.show();
		}
	}

	private void stopProgress()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Every entry this activity builds is marked as a container, so the folder open and details
	 * pair is what normally appears.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		ListItemInfo listItemInfo = mItemInfos.get(position);
		if (listItemInfo.isContainer())
		{
			// Open folder
			menu.add(0, CONTEXT_MENU_OPEN_FOLDER, 0, R.string.DMS_open_file);
			//Group, ID, order and title
			menu.add(0, CONTEXT_MENU_FOLDER_DETAILS, 0, R.string.DMS_detials_file);
		}
		else
		{
			// Group, ID, order and title
			menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.DMS_open_file);
			// Group, ID, order and title
			menu.add(0, CONTEXT_MENU_DETIALS, 0, R.string.DMS_detials_file);
		}
	}

	/**
	 * Opens DMSContentActivity on the chosen container, passing the server UDN and friendly name,
	 * the folder id and the current media type as the intent type.
	 */
	public void browseFolder(Device device, ListItemInfo item)
	{
		Bundle bundle = new Bundle();

		String dmsDevUDN = device.getUDN();
		String dmsDevFriendlyName = device.getFriendlyName();

		bundle.putString("choiced_server_udn", dmsDevUDN);
		bundle.putString("choiced_server_friendlyname", dmsDevFriendlyName);
		bundle.putString("activity_key", "main_search");

		bundle.putString("choiced_folder_id", item.getContainerId());

		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setType(mMediaType);
		intent.setClass(ContentsEntryActivity.this, DMSContentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Only the two folder actions are handled; other ids fall through, and false is returned in
	 * every case.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;

		switch (item.getItemId())
		{
			case CONTEXT_MENU_OPEN_FOLDER:
			{
				ListItemInfo listItemInfo = mItemInfos.get(position);
				Device device = listItemInfo.getDevice();
				browseFolder(device, listItemInfo);
				break;
			}
			case CONTEXT_MENU_FOLDER_DETAILS:
			{
				showDetailDialog(mItemInfos.size(), position, getFileData(position));
				break;
			}
		}
		return false;
	}

	/**
	 * Set file details.
	 *
	 * @param position
	 * @return
	 */
	private List<Map<String, Object>> getFileData(int position)
	{
		// Builds three title and value rows for the details dialog: folder name, server friendly
		// name and child count.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(TITLE, getString(R.string.DMS_file_title_name_emotion));

		map.put(INFO, mItemInfos.get(position).getItemName());
		list.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put(TITLE, getString(R.string.DMS_file_device_name));
		map1.put(INFO, mItemInfos.get(position).getDevice().getFriendlyName());
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put(TITLE, getString(R.string.DMS_file_contain));
		int numOfChildren = mItemInfos.get(position).getChildCountOfContainer();
		// A negative count is shown as "?"; 0 and 1 use the singular string and anything larger
		// the plural one, so 5 becomes the plural text formatted with 5.
		if (numOfChildren < 0)
		{
			map2.put(INFO, String.format(getResources().getString(R.string.directory_children), "?"));
		}
		else
		{
			map2.put(INFO, String
					.format(numOfChildren <= 1
							? getResources().getString(R.string.directory_child)
							: getResources().getString(R.string.directory_children),
							numOfChildren));
		}

		list.add(map2);
		return list;
	}

	/**
	 * Search contain file.
	 *
	 * @param query
	 * @return
	 */
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// The query is cut to its first 40 characters and then trimmed before being passed to
		// SearchResultActivity.
		String qString = query;
		if (qString.length() > 40) // Truncate to 40 characters
			qString = qString.substring(0, 40);
		Bundle bundle = new Bundle();

		bundle.putString("search_index", qString.trim());
		bundle.putString("search_type", "entirely_device_single_file");
		bundle.putString("search_title", mCurTitle);
		bundle.putString(SEARCH_UDN, mDmsUDN);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		// For the "neighbor" type the value from mType is used; both fields are read from the same
		// intent type in initMembers.
		if (mMediaType.equals("neighbor"))
		{
			intent.setType(mType);
		}
		else
		{
			intent.setType(mMediaType);
		}
		intent.setClass(ContentsEntryActivity.this, SearchResultActivity.class);
		startActivity(intent);

		return false;
	}

	private class DMSChangeListener implements DeviceChangeListener
	{
		/**
		 * Only MediaServer devices are handled. Browsing happens on a new thread, and the entries
		 * it finds reach the grid through Handler messages.
		 */
		@Override
		public void deviceAdded(final Device dev)
		{
			if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1"))
			{
				Log.e("ContentsEntryActivity", "one device is ADDED!!!!!!,devname=" + dev.getFriendlyName());
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						ContentsEntryActivity.this.addDeviceContainers(dev);
						notifyDataChange();
					}
				}).start();
			}
		}

		/**
		 * Removal is posted rather than done here so that mItemInfos is changed only on the UI
		 * thread.
		 */
		@Override
		public void deviceRemoved(final Device dev)
		{
			if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1"))
			{
				Log.e("ContentsEntryActivity", "one device is REMOVED!!!!!!,devname=" + dev.getFriendlyName());
				Message msg = Message.obtain();
				msg.what = REMOVE_ONE_ITEM;
				msg.obj = dev;
				mHandler.sendMessage(msg);
			}
		}
	};

	// set folder click event.
	class FileItemClickListener implements AdapterView.OnItemClickListener
	{
		/**
		 * A tap on any cell opens that folder on its own server.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// obtain the clicked item.
			ListItemInfo currentItemInfo = mItemInfos.get(position);
			browseFolder(currentItemInfo.getDevice(), currentItemInfo);
		}
	}

	/**
	 * Reads mItemInfos directly with the position as the id, so the grid always mirrors the list
	 * as changed by the Handler.
	 */
	private class GridViewAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mItemInfos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mItemInfos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Uses the view holder pattern: a recycled cell keeps its child views in its tag, and all
		 * text and the click listener are set again on each bind because the cell may have shown
		 * another entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			String deviceName = "";
			ListItemInfo currentItemInfo = mItemInfos.get(position);
			Device currentDevice = currentItemInfo.getDevice();

			if (currentDevice != null)
			{
				deviceName = currentDevice.getFriendlyName();
			}

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.filebrowse_itemview, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.mFileImage = (ImageView) convertView.findViewById(R.id.frameimage);
				viewHolder.mFileName = (TextView) convertView.findViewById(R.id.filename);
				viewHolder.mOuterParamLayout = (LinearLayout) convertView.findViewById(R.id.outer_fileparamlayout);
				viewHolder.mFileParam1 = (TextView) convertView.findViewById(R.id.inner_fileparam_text1);
				viewHolder.mFileParam2 = (TextView) convertView.findViewById(R.id.inner_fileparam_text2);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.mFileName.setText(currentItemInfo.getItemName());
			// Tapping the lower text area opens the context menu for the cell instead of browsing
			// into the folder.
			viewHolder.mOuterParamLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ContentsEntryActivity.this.openContextMenu(v);
				}
			});
			viewHolder.mFileParam1.setText(deviceName);

			// Child count text: more than 1 uses the plural string, a negative count shows "?",
			// and 0 or 1 use the singular string.
			if (currentItemInfo.isContainer())
			{
				int childrenNum = currentItemInfo.getChildCountOfContainer();
				if (childrenNum > 1)
				{
					// The container has more than one child.
					viewHolder.mFileParam2.setText(String.format(
							ContentsEntryActivity.this.getResources().getString(R.string.directory_children),
							childrenNum));
				}
				else if (childrenNum < 0)
				{
					// We have no idea how many children that this container has.
					viewHolder.mFileParam2.setText(String.format(ContentsEntryActivity.this.getResources().getString(
							R.string.directory_children), "?"));
				}
				else
				{
					// The container has at most one child.
					viewHolder.mFileParam2.setText(String.format(ContentsEntryActivity.this.getResources().getString(
							R.string.directory_child), childrenNum));
				}

			}
			else
			{
				viewHolder.mFileParam2.setText(String.format(ContentsEntryActivity.this.getResources().getString(
						R.string.one_file)));
			}

			// Every cell shows the same folder icon whatever its icon URI.
			viewHolder.mFileImage.setImageResource(R.drawable.default_folder);

			return convertView;
		}

		private class ViewHolder
		{
			private ImageView mFileImage; // Render image of the file.
			private TextView mFileName; // Name of the file.
			private LinearLayout mOuterParamLayout;
			private TextView mFileParam1;
			private TextView mFileParam2;
		}

	}

	/**
	 * Rebinds visible cells after a configuration change without reloading any data.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mGridViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates the search and content menus, hides the download action and disables the exit
	 * action on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater infl = this.getMenuInflater();
		infl.inflate(R.menu.searchview_in_menu, menu);
		infl.inflate(R.menu.dmscontentactivity_menu, menu);
		mDownloadButton = menu.findItem(R.id.dmscontentactivity_download);
		mDownloadButton.setVisible(false);
		mExitBrowseButton = menu.findItem(R.id.mainactivity_menu_exit_browse);
		mExitBrowseButton.setEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			// Refresh starts a new device search and shows the loading dialog, which a delayed
			// stop message hides after 3000 ms; devices found by the search reach the grid through
			// the device listener.
			case R.id.devicestabctivity_menu_refresh:
				if (mMediaController != null)
					mMediaController.search();
				progress();
				mHandler.sendEmptyMessageDelayed(MSG_STOP_PROGRESS, 3000);
				break;
			case R.id.mainactivity_menu_exit_browse:
				finish();
				break;
			default:
				super.onOptionsItemSelected(item);
				break;
		}
		return true;
	}

}
