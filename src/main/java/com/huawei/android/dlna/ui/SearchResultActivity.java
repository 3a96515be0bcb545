/*
 * Runs a UPnP ContentDirectory search for a title string on a background thread and shows the
 * matching media items in a grid. onCreate reads the search text, mode and server UDN from the
 * intent, and startSearch turns them into a criteria string. The search thread queries one or
 * every server the MediaController lists and turns each returned item into a ListItemInfo. Each
 * item is added to mDmsContentItemList under its lock and posted to mHandler, which appends it on
 * the main thread to mCurrPageItemList, the list the adapter shows. Thumbnails are queued with
 * ThumbnailFactory for the first rows and for rows scrolled into view, come back through
 * onBitmapReady and the handler, and are recycled once they fall outside the visible window
 * widened by EACH_SIDE_CACHE_COUNT on each side.
 */
package com.huawei.android.dlna.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.util.BrowseManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.ThumbnailFactory;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.controller.server.BrowseResult;
import org.cybergarage.upnp.std.av.controller.server.SearchResult;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.xml.Node;

/**
 * 搜索结果展示
 */
public class SearchResultActivity extends BaseActivity implements
                                                       ThumbnailFactory.BitmapCreateListener
{

    /**
     * 标签名
     */
    private static String TAG = "SearchResultActivity";

    /**
     * 要搜索的字符串
     */
    private String mSearchString = "";
    
    /**
     * 文件类型
     */
    private String mMediaType = ""; 

    /**
     * 搜索的方式
     */
    private String mSearchType = "";

    /**
     * 搜索条件
     */
    private String mSearchCriteria = null;

    /**
     * 控制器对象
     */
    private MediaController mMediaController = MediaController.getInstance();

    /**
     * 根目录ID
     */
    private String mRootNodeID = "0";

    /**
     * 页面内容项列表
     */
    private List<ListItemInfo> mDmsContentItemList = new ArrayList<ListItemInfo>();

    /**
     * Rows the grid actually shows. Only the handler appends to it, on the main thread and in the
     * order the search thread added items to mDmsContentItemList, so a grid position names the
     * same item in both lists while everything sits on one page.
     */
    private List<ListItemInfo> mCurrPageItemList = new ArrayList<ListItemInfo>();

    /**
     * 进度对话框
     */
    private ProgressDialog mProgressDialog = null;

    /**
     *  初始化请求数目
     */
    private static final int REQUESTED_COUNT = 0;

    /**
     * 应用程序的Context
     */
    private Context mAppContext = DlnaApplication.getDlnaApplicationContext();

    private boolean mIsDestroyed = false;

    /**
     * 当前页号
     */
    private int mPageIndex = 0;

    /**
     * Sent with every search together with REQUESTED_COUNT of 0. In the ContentDirectory Search
     * action a requested count of zero asks the server for all matches from the starting index.
     */
    private static int mStartingIndex = 0;

    /**
     * Page size behind hasShowedNum and fillCurrPageAdapterData. With mPageIndex at 0 the first
     * page covers indexes 0 through 999.
     */
    private int PAGE_ITEM_COUNT = 1000;

    /**
     * 设备UDN
     */
    String mDmsDevUDN;

    /**
     * 搜索返回的根名称空间
     */
    private String mDIDLLiteStart;

    /**
     * 过滤条件
     */
    private static String mFilter = "*";

    /**
     * Created in initView over mCurrPageItemList, so it exists before any handler message can call
     * notifyDataSetChanged on it.
     */
    private SearchListAdapter mSearchAdapter;

    /**
     * 保存搜索列表数据
     */
    private Bundle mBundle = new Bundle();

    /**
     * Raw response of the most recent SearchItem call. It is overwritten for each server that is
     * searched.
     */
    private SearchResult mSearchResult = null;

    /**
     * 保存每次搜索结果数目的链表
     */
    private List<Integer> mSearchResultList = new ArrayList<Integer>();

    /**
     * 排序条件
     */
    private static final String SORT_CRITERIA = "+dc:title";

    /**
     * 列表区域图标参数布局
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                                                          LinearLayout.LayoutParams.MATCH_PARENT,
                                                          LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * 当前长按操作的项
     */
    private ListItemInfo mLongClickedNode;

    /**
     * 对话框
     */
    private Dialog mDialog;

    /**
     * 上下文菜单常量顺序标记
     */
    private static final int CONTEXT_MENU_OPEN = 0;

    private static final int CONTEXT_MENU_DOWNLOAD = 1;

    private static final int CONTEXT_MENU_SEND = 2;

    private static final int CONTEXT_MENU_DETIALS = 3;

    /**
     * Details dialog built for CONTEXT_MENU_DETIALS. It is kept in a field so that onPause can
     * dismiss it.
     */
    private AlertDialog mAlertDialog;

    /**
     * 应用上下文
     */
    private Context mContext;

    /**
     * Class clauses for the search grammar. startSearch joins each one to the title clause with
     * AND_STR and joins several such pairs with OR_STR.
     */
    private static final String AUDIO_CRITERIA = "upnp:class derivedfrom \"object.item.audioItem\"";

    private static final String IMAGE_CRITERIA = "upnp:class derivedfrom \"object.item.imageItem\"";

    private static final String VIDEO_CRITERIA = "upnp:class derivedfrom \"object.item.videoItem\"";

    /**
     * The surrounding spaces keep the joined clauses apart as separate tokens in the criteria
     * string.
     */
    private static final String AND_STR = " and ";

    private static final String OR_STR = " or ";

    /**
     * 音频类型
     */
    private static final String AUDIO = "audio";

    /**
     * 视频类型
     */
    private static final String VIDEO = "video";

    /**
     * 图片类型
     */
    private static final String IMAGE = "image";

    /**
     * 文件类型
     */
    private static final String FILE = "file";

    /**
     * 标签
     */
    private static final String TITLE = "title";

    /**
     * 信息
     */
    private static final String INFO = "info";

    /**
     * 结果描述
     */
    private TextView mSearchExit;

    /**
     * A GridView, even though the name says list. initView wires the adapter, the scroll handling,
     * the clicks and the context menu to it.
     */
    private GridView mSearchListview;

    /**
     * 搜索的结果数目
     */
    private int mSearchResultCount = 0;

    /**
     * 进度不确定的对话框
     */
    private static final int PROGRESS_DIALOG = 22;

    /**
     * 查询总个数
     */
    int mTotalMatch;

    /**
     * 代表消息
     */
    private static final int MSG_UPDATE_RESULT = 1;

    /**
     * 连接超时
     */
    private static final int connectTimeout = 2000;

    /**
     * 读超时
     */
    private static final int readTimeout = 5000;

    /**
     * Closing tag that pairs with the opening tag kept in mDIDLLiteStart.
     */
    private String mDIDLLiteEnd = "</DIDL-Lite>";

    /**
     * The file that saveImage wrote most recently, inside the app's cache directory.
     */
    private File mCacheFile;

    /**
     * Items inside the visible window widened by EACH_SIDE_CACHE_COUNT on each side.
     * recyclePartOfList rebuilds it on every call and keeps the bitmaps of items in it.
     */
    private HashSet<ListItemInfo> mCahcheBitmapItems = new HashSet<ListItemInfo>();

    /**
     * Items already queued with ThumbnailFactory, so the scroll handlers do not queue them twice.
     * An item leaves the set when its bitmap is recycled or when its request came back with null,
     * so it can be requested again.
     */
    private HashSet<ListItemInfo> mAlreadyRequestItems = new HashSet<ListItemInfo>();

    /**
     * Items that currently hold a decoded bitmap. recycleTrashBitMap walks only this list when it
     * frees bitmaps.
     */
    private ArrayList<ListItemInfo> mTempBitmaps = new ArrayList<ListItemInfo>();

    /**
     * The server being searched right now. The search thread sets it before each SearchItem call,
     * and getMediafilesAccordingBrowseResult stamps it as the source device on every item it
     * builds.
     */
    private Device mMediaServerDev;

    /**
     * True between finger down and finger up on the grid. onScroll queues thumbnails only while it
     * is set, so motion after the finger lifts leaves the loading to the idle state handler.
     */
    private boolean mOnTouchDown = false;
    
    /**
     * Set in onDestroy. From then on onBitmapReady recycles every bitmap that arrives and posts
     * null in its place.
     */
    private boolean mIsStop = false;

    public static final String CHOICED_SERVER_FRIENDLYNAME =
            "choiced_server_friendlyname";

    public static final String CHOICED_SERVER_UDN = "choiced_server_udn";

    public static final String CHOICED_ITEMNODE_INFO = "choiced_itemnode_info";

    public static final String CHOICED_ITEMNODE_MEDIATYPE =
            "choiced_itemnode_mediatype";

    /**
     * One hour in milliseconds. clearCahceFiles deletes TN_MEDIA_ cache files last modified longer
     * ago than this.
     */
    private static final int CACHEFILE_EXPIRED_PERIOD = 3600 * 1000;

    /**
     * 增加项
     */
    private static final int MSG_ADD_NEW_ITEM = 2;

    /**
     * 每侧缓存项数
     */
    private static final int EACH_SIDE_CACHE_COUNT = 8;

    private BrowseManager mBrowseManager = BrowseManager.getInstance();

    /**
     * Taken in onCreate and registered with this activity as listener. onDestroy unregisters it
     * and destroys the shared instance.
     */
    private ThumbnailFactory mThumbnailFactory;

    /**
     * Mode for recycleTrashBitMap that frees every held bitmap and clears all tracking sets.
     */
    private static final int RECYCLE_WHOLE = 1;

    /**
     * Mode for recycleTrashBitMap that frees only the bitmaps outside the window around the
     * visible rows.
     */
    private static final int RECYCLE_PART = 2;

    /**
     * Carries a BitmapBundle from onBitmapReady to setItemBitmap.
     */
    private static final int MSG_BITMAP_READY = 11;

    /**
     * Handler处理当前Activity内部消息
     */
    Handler mHandler = new Handler()
    {
        // The handler is built while the activity is constructed, so it runs on the main thread.
        // The search thread and the thumbnail callback post here rather than touching views or the
        // adapter's list themselves.
        public void handleMessage(Message msg)
        {
            // Number of items on the pages before the current one. It stays zero while mPageIndex
            // remains 0.
            int hasShowedNum = mPageIndex * PAGE_ITEM_COUNT;
            // The title shows the count found so far. After three items have arrived it reads the
            // search_result text followed by 3.
            String title = getString(R.string.search_result)
                    + mDmsContentItemList.size();
            switch (msg.what)
            {
                case MSG_ADD_NEW_ITEM:
                    int currPos = -1;
                    ListItemInfo item = (ListItemInfo) msg.obj;

                    if (mDmsContentItemList.size() - hasShowedNum <= PAGE_ITEM_COUNT)
                    {
                    }
                    setTitle(title);
                    // The adapter's list is changed only here and only on the main thread, always
                    // ahead of notifyDataSetChanged.
                    mCurrPageItemList.add(item);
                    currPos = mCurrPageItemList.indexOf(item);
                    // Only rows at positions 0 through 7 are queued right away. Later rows are
                    // queued by the scroll handlers once they come into view.
                    if (currPos < EACH_SIDE_CACHE_COUNT)
                    {
                        addThumbnailTask(item);
                    }
                    mSearchAdapter.notifyDataSetChanged();
                    // The wait dialog closes as soon as the first item arrives, not when the
                    // search ends. The field is cleared so later messages skip this step.
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        dismissDialog(PROGRESS_DIALOG);
                        mProgressDialog = null;
                    }
                    break;
                // Sent once, when the search thread has finished with all servers, or at once when
                // startSearch built no criteria.
                case MSG_UPDATE_RESULT:
                    if (mDmsContentItemList.size() - hasShowedNum <= PAGE_ITEM_COUNT)
                    {

                    }
                    setTitle(title);
                    // With no results at all, the tip view becomes visible and shows the no-result
                    // text in place of an empty grid.
                    if (0 == mDmsContentItemList.size())
                    {
                        setTitle(getString(R.string.search_result)
                                + mDmsContentItemList.size());
                        mSearchExit.setVisibility(View.VISIBLE);
                        mSearchExit.setText(R.string.no_search_result);
                    } else
                    {
                        mSearchExit.setVisibility(View.GONE);
                    }
                    mSearchAdapter.notifyDataSetChanged();
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        dismissDialog(PROGRESS_DIALOG);
                        mProgressDialog = null;
                    }
                    break;
                case MSG_BITMAP_READY:
                    BitmapBundle bb = (BitmapBundle) msg.obj;
                    // Stores the bitmap on its item, or drops it, and then redraws the rows so the
                    // new icon appears.
                    setItemBitmap(bb);
                    if (mSearchAdapter != null)
                    {
                        mSearchAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * 搜索线程
     */
    private Runnable mSearchThread = new Runnable()
    {
        // Runs on its own thread because each search call waits on the network.
        public void run()
        {
            // The criteria stays null when the combination of mode and media type matched no
            // branch in startSearch, for example the entirely_device_single_file mode with type
            // neighbor. The activity then reports an empty result.
            if (mSearchCriteria == null)
            {
                mHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }

            // Collects the TotalMatches figure reported by each server that was searched.
            List<Integer> Search_ResultListtemp = new ArrayList<Integer>();
            DeviceList devList;
            int size = 0;
            // Both all-device modes search every server in the controller's list in the same way.
            // They differ only in the criteria string that startSearch built.
            if (mSearchType.equals("entirely_device_entirely_file"))
            {
                devList = mMediaController.getServerDeviceList();
                size = devList.size();
                for (int i = 0; i < size; i++)
                {
                    mMediaServerDev = devList.getDevice(i);
                    SearchItem(mSearchCriteria);
                    // mTotalMatch is set only when a response arrives. A server that returned
                    // nothing therefore repeats the figure of the server searched before it.
                    Search_ResultListtemp.add(mTotalMatch);
                }
            } else if (mSearchType.equals("entirely_device_single_file"))
            {
                devList = mMediaController.getServerDeviceList();
                size = devList.size();
                for (int i = 0; i < size; i++)
                {
                    mMediaServerDev = devList.getDevice(i);
                    SearchItem(mSearchCriteria);
                    Search_ResultListtemp.add(mTotalMatch);
                }
            } else if (mSearchType.equals("single_device_single_file"))
            {
                devList = mMediaController.getServerDeviceList();
                size = devList.size();
                for (int i = 0; i < size; i++)
                {
                    // Only the server whose UDN equals the search_udn extra is searched.
                    if (0 == mDmsDevUDN.compareTo(devList.getDevice(i).getUDN()))
                    {
                        mMediaServerDev = devList.getDevice(i);
                        SearchItem(mSearchCriteria);
                        Search_ResultListtemp.add(mTotalMatch);
                    }
                }
            }
            // The TotalMatches figures are added up. Two servers reporting 4 and 7 give a count of
            // 11.
            mSearchResultList.addAll(Search_ResultListtemp);
            for (int n : mSearchResultList)
            {
                mSearchResultCount += n;
            }
            // The final update refreshes the title and shows the no-result tip when nothing was
            // found.
            mHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
        }
    };

    /**
     * 
     * @category 初始化搜索
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        // The views and the adapter are built before the search starts, so the handler always has
        // an adapter to notify.
        initView();
        mContext = getApplicationContext();
        Intent intent = getIntent();
        // The extras supply the search text under search_index, the mode under search_type and the
        // target server UDN under search_udn.
        mBundle = intent.getExtras();
        if (null != mBundle)
        {
            mSearchString = mBundle.getString("search_index");
            mSearchType = mBundle.getString("search_type");
            mDmsDevUDN = mBundle.getString("search_udn");
        }
        // The intent's type picks audio, image, video or neighbor for the single-file modes in
        // startSearch.
        mMediaType = intent.getType();
        // Handler messages run on the main thread only after onCreate returns, so the thumbnail
        // listener registered below is in place before any thumbnail is queued.
        startSearch(); 
        mIsStop = false;
        mThumbnailFactory = ThumbnailFactory.getInstance();
        mThumbnailFactory.addBitmapListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Shows the up arrow in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 
     * @param id 搜索对话框
     * @return mProgressDialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        mDialog = super.onCreateDialog(id);
        switch (id)
        {
            case PROGRESS_DIALOG:
                mProgressDialog = new ProgressDialog(this);
                // Touches outside the dialog cannot cancel it. The back key is caught by the
                // listener below, which closes the dialog and finishes the activity.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle(getString(R.string.common_dialog_title_text_tip));
                mProgressDialog.setMessage(getString(R.string.DMSContentActivity_wait_dialog_message));
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                                dialog.dismiss();
                                finish();
                                break;
                            default:
                                break;
                        }
                        // Returning false lets the key event pass on after it has been handled
                        // here.
                        return false;
                    }
                });
                return mProgressDialog;
            default:
                break;
        }
        return mDialog;
    }

    /**
     * 
     * @category 更新布局
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The framework calls this only for configuration changes the activity handles itself.
        // Rebuilding the rows makes the grid pick up resources for the new configuration.
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * 
     * @category 初始化视图
     */
    protected void initView()
    {
        setContentView(R.layout.filebrowse_mainview);
        mSearchExit = (TextView) findViewById(R.id.tip_devicefornull);
        mSearchListview = (GridView) findViewById(R.id.filelist_mainview);
        // The adapter keeps a reference to mCurrPageItemList, so the handler's appends appear
        // after each notifyDataSetChanged.
        mSearchAdapter =
                new SearchListAdapter(SearchResultActivity.this,
                                      mCurrPageItemList);
        mSearchListview.setAdapter(mSearchAdapter);
        mSearchListview.setScrollbarFadingEnabled(true);
        // The grid's long-click listener records the pressed item and returns false, so this
        // context menu then opens with that item as its target.
        registerForContextMenu(mSearchListview);
        mSearchListview.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        mOnTouchDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        mOnTouchDown = false;
                        break;
                    default:
                        break;
                }
                // Returning false leaves scrolling to the grid. The listener only records whether
                // a finger is down.
                return false;
            }
        });
        mSearchListview.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Starts at -1 so the first idle state always loads the visible rows.
            int mLastFirstPosition = -1;

            int mFirstVisibleItem;

            int mVisibleItemCount;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount)
            {
                ListItemInfo item;
                // While the finger drags and the first visible row changes, far-away bitmaps are
                // freed and visible rows with no bitmap and no pending request are queued at the
                // back of the queue.
                if (mOnTouchDown && mFirstVisibleItem != firstVisibleItem)
                {
                    recycleTrashBitMap(RECYCLE_PART);
                    for (int i = 0; i < visibleItemCount; i++)
                    {
                        // With the first visible row at 12 and 6 rows visible, this covers rows 12
                        // through 17.
                        int index = firstVisibleItem + i;
                        item = mCurrPageItemList.get(index);
                        if (mAlreadyRequestItems.contains(item)
                                || item.getIconBitmap() != null)
                        {
                            continue;
                        }
                        addThumbnailTask(item);
                    }
                }

                // Kept for onScrollStateChanged, which is not given the visible positions itself.
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                ListItemInfo item;
                if (mCurrPageItemList == null || mCurrPageItemList.isEmpty())
                {
                    return;
                }
                switch (scrollState)
                {
                    // 不滚动状态,状态0
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // When the grid comes to rest at a new position, the visible rows are
                        // queued at the front so they load before older requests for rows that
                        // have scrolled away.
                        if (mLastFirstPosition != mFirstVisibleItem)
                        {
                            recycleTrashBitMap(RECYCLE_PART);
                            for (int i = 0; i < mVisibleItemCount; i++)
                            {
                                int index = mFirstVisibleItem + i;
                                item = mCurrPageItemList.get(index);
                                if (mAlreadyRequestItems.contains(item)
                                        || item.getIconBitmap() != null)
                                {
                                    continue;
                                }
                                addThumbnailTaskToFirstPos(item);
                            }
                            // The next idle state reloads only if the first visible row has
                            // changed since this one.
                            mLastFirstPosition = mFirstVisibleItem;
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    default:
                        break;
                }
            }
        });
        mSearchListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // The grid position is looked up in the full result list. It names the same item
                // as in the adapter's list while all results sit on one page.
                ListItemInfo clickedNode =
                        mDmsContentItemList.get(position);
                // Marks the clicked item as active and hands the whole result list to the local
                // player.
                setActiveItem(clickedNode);
                playMediaItem();
            }
        });
        mSearchListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView,
                    View view, int position, long duration)
            {
                // Returning false lets the context menu open, and its actions then use this item.
                mLongClickedNode = mDmsContentItemList.get(position);
                return false;
            }
        });
    }

    /**
     * 
     * @category 判断能否翻页
     */
    public void checkButton()
    {
        if (mPageIndex > 0)
        {
        } else
        {
        }

        if (mDmsContentItemList.size() - mPageIndex * PAGE_ITEM_COUNT <= PAGE_ITEM_COUNT)
        {
        }
    }

    /**
     * 
     * @category 销毁回调函数
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(null != mThumbnailFactory)
        {
            mThumbnailFactory.removeBitmapListener(this);
            ThumbnailFactory.destroyInstance();
            mThumbnailFactory = null;
        }
        mIsStop = true;
        try
        {
            // clearCahceFiles throws when a delete fails. The exception is caught so that teardown
            // still goes on to free the bitmaps.
            clearCahceFiles();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mIsDestroyed = true;
        // Frees every held bitmap and empties the tracking sets, since the rows will not be drawn
        // again.
        recycleTrashBitMap(RECYCLE_WHOLE);
    }

    /**
     * 
     * @category 暂停回调函数，消除对话框
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // startSearch always shows PROGRESS_DIALOG during onCreate, so the managed dialog is known
        // by the time it is dismissed here.
        dismissDialog(PROGRESS_DIALOG);
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
        // mDialog holds whatever super.onCreateDialog returned for the last id that was created.
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }
        // Closes the details dialog so it is not left open while the activity is paused.
        if (null != mAlertDialog)
        {
            if (mAlertDialog.isShowing())
            {
                mAlertDialog.dismiss();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
    }

    /**
     * 类名：SearchListAdapter 描述：搜索列表适配器，重写了数据获取，填充视图以及更改信息
     */
    private class SearchListAdapter extends BaseAdapter
    {

        /**
         * Receives mCurrPageItemList itself in the constructor, so the adapter and the activity
         * share the same list object.
         */
        List<ListItemInfo> mDmsContentItemListtemp =
                new ArrayList<ListItemInfo>();

        private LayoutInflater mInflater;

        private static final int mResource = R.layout.share_item;

        public SearchListAdapter(Context context, List<ListItemInfo> items)
        {
            mDmsContentItemListtemp = items;
            mInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return mDmsContentItemListtemp.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mDmsContentItemListtemp.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position serves as the item id.
            return position;
        }

        /**
         * 重写此方法的目的是为了获取数据
         */
        @Override
        public View getView(final int position,
                View convertView, ViewGroup parent)
        {
            String deviceName = "";
            ListItemInfo currentItemInfo = mDmsContentItemListtemp.get(position);
            Device currentDevice = currentItemInfo.getDevice();
            if (currentDevice != null)
            {
                deviceName = currentDevice.getFriendlyName();
            }

            // Each call inflates a new row and a new holder instead of reusing convertView.
            final ViewHolder holder = new ViewHolder();
            try
            {
                convertView = mInflater.inflate(R.layout.filebrowse_itemview,
                                                parent, false);
                holder.mFileName = (TextView) convertView.findViewById(R.id.filename);
                holder.mFileName.setText(mDmsContentItemListtemp.get(position).getItemName());
                holder.mFileImage =
                        (ImageView) convertView.findViewById(R.id.fileimage);
                
                // Tapping the icon plays at once, taking the item from the adapter's list by this
                // row's position.
                holder.mFileImage.setOnClickListener(new View.OnClickListener() 
                {
                    
                    @Override
                    public void onClick(View v) 
                    {
                        ListItemInfo info = mDmsContentItemListtemp.get(position);
                        setActiveItem(info);
                        playMediaItem();
                    }
                });
                holder.mFileImage.setOnLongClickListener(new View.OnLongClickListener() {
                    
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Opens the same context menu that a long press on the grid opens. Its
                        // actions use mLongClickedNode, which only the grid's long-click listener
                        // sets.
                        openContextMenu(v);
                        return false;
                    }
                });
                holder.mFrameImage =
                        (ImageView) convertView.findViewById(R.id.frameimage);
                holder.mOuterParamLayout =
                        (LinearLayout) convertView.findViewById(R.id.outer_fileparamlayout);

                holder.mOuterParamLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openContextMenu(v);
                    }
                });
                
                // With a thumbnail the icon shows the bitmap plus a frame for the media type.
                // Without one, BrowseManager sets the default image for that type.
                Bitmap thumbnail = currentItemInfo.getIconBitmap();
                String mediaType = currentItemInfo.judgeMediaType();
                if (thumbnail != null)
                {
                    holder.mFileImage.setImageBitmap(thumbnail);
                    mBrowseManager.setFrameImage(holder,
                            mediaType);
                } else
                {
                    mBrowseManager.setDefaultImage(holder,
                            mediaType);
                }

                holder.mFileParam1 =
                        (TextView) convertView.findViewById(R.id.inner_fileparam_text1);
                // The first detail line names the server the result came from, or shows only the
                // label text when the item has no device.
                holder.mFileParam1.setText(getString(R.string.result_from)
                        + deviceName);

                holder.mFileParam2 =
                        (TextView) convertView.findViewById(R.id.inner_fileparam_text2);
                // Containers show their child count, with the plural text for more than one child
                // and the singular text for 0 or 1. Items always show the one-file text.
                if (currentItemInfo.isContainer())
                {
                    int childrenNum =
                            currentItemInfo.getChildCountOfContainer();
                    if (childrenNum > 1)
                    {
                        holder.mFileParam2.setText(String.format(getResources().getString(R.string.directory_children),
                                                                 childrenNum));
                    } else
                    {
                        holder.mFileParam2.setText(String.format(getResources().getString(R.string.directory_child),
                                                                 childrenNum));
                    }
                } else
                {
                    holder.mFileParam2.setText(String.format(getResources().getString(R.string.one_file))); 
                }
                holder.mFooterImage =
                        (ImageView) convertView.findViewById(R.id.outer_fileparam_footerimage);
                holder.mFooterImage.setVisibility(View.VISIBLE);
            } catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * 
     * @category 开始搜索，生成搜索条件字符串
     */
    private void startSearch()
    {
        // The wait dialog is shown before the thread starts. The handler closes it on the first
        // item or on the final update.
        showDialog(PROGRESS_DIALOG);
        // The user's text is inserted between quotes with backslashes and quotes escaped, so the
        // input stays inside the string literal in the criteria.
        String searchstr = "dc:title contains \"" + escapeCriteria(mSearchString) + "\"";
        // With the search text abc in single-type audio mode the criteria reads upnp:class
        // derivedfrom "object.item.audioItem" and dc:title contains "abc". The all-types form
        // repeats that pair for image and video and joins the three pairs with or.
        if (mSearchType.equals("entirely_device_entirely_file"))
        { 
            mSearchCriteria =
                    AUDIO_CRITERIA + AND_STR + searchstr + OR_STR
                            + IMAGE_CRITERIA + AND_STR + searchstr + OR_STR
                            + VIDEO_CRITERIA + AND_STR + searchstr;
        } else if (mSearchType.equals("single_device_single_file"))
        {
            // For a single server, the media type picks one class, and neighbor takes all three.
            // Any other type leaves the criteria null, and the thread then reports no results.
            if(AUDIO.equals(mMediaType))
            {
                mSearchCriteria = AUDIO_CRITERIA + AND_STR + searchstr ;
            }
            else if (IMAGE.equals(mMediaType))
            {
                mSearchCriteria = IMAGE_CRITERIA + AND_STR + searchstr ;
            }
            else if (VIDEO.equals(mMediaType))
            {
                mSearchCriteria = VIDEO_CRITERIA + AND_STR + searchstr ;
            }
            else if ("neighbor".equals(mMediaType))
            {
                mSearchCriteria = AUDIO_CRITERIA + AND_STR + searchstr + OR_STR
                        + IMAGE_CRITERIA + AND_STR + searchstr + OR_STR
                        + VIDEO_CRITERIA + AND_STR + searchstr;
            }
        }  else if (mSearchType.equals("entirely_device_single_file"))
        {
            // The same per-type choice applies for all servers, except that neighbor has no branch
            // here and leaves the criteria null.
            if(AUDIO.equals(mMediaType))
            {
                mSearchCriteria = AUDIO_CRITERIA + AND_STR + searchstr ;
            }
            else if (IMAGE.equals(mMediaType))
            {
                mSearchCriteria = IMAGE_CRITERIA + AND_STR + searchstr ;
            }
            else if (VIDEO.equals(mMediaType))
            {
                mSearchCriteria = VIDEO_CRITERIA + AND_STR + searchstr ;
            }
        }
        // The criteria is assigned before the thread starts, so the thread reads the finished
        // string.
        Thread thread = new Thread(mSearchThread, "search_thread");
        thread.start();
        // The title shows the searching text until the first handler message replaces it.
        setTitle(R.string.searching);
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
     * For example a"b\ becomes a\"b\\. A null input returns null, and the caller's string
     * concatenation then writes it as the word null.
     */
    private static String escapeCriteria(String s)
    {
        if (s == null)
        {
            return null;
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * 根据搜索条件进行搜索
     * 
     * @param searchCriteria
     */
    private void SearchItem(String searchCriteria)
    {
        // Searches from root container "0" with filter "*" for all properties, sorted ascending by
        // title, asking for every match from the starting index.
        mSearchResult =
                mMediaController.searchForReturnSearchResult(mMediaServerDev,
                                                             mRootNodeID,
                                                             searchCriteria,
                                                             mFilter,
                                                             mStartingIndex,
                                                             REQUESTED_COUNT,
                                                             SORT_CRITERIA);
        // A null response adds no items and leaves mTotalMatch as it was.
        if (mSearchResult != null)
        {
            Node resultnodes = mSearchResult.getResultNode();
            // The opening DIDL-Lite tag, with its namespace declarations, is kept so that each
            // item can register it with the controller as its device's header.
            mDIDLLiteStart = getDIDILiteNameSpace(mSearchResult.getResultStr());

            mTotalMatch = mSearchResult.getTotalMatches();
            // Wrapping the result node in a BrowseResult lets search results go through the same
            // item walk that browse results use.
            BrowseResult searchresult = new BrowseResult(resultnodes);
            getMediafilesAccordingBrowseResult(searchresult);
        }
    }
    
    private String getDataFromItemNode(ItemNode itemNode)
    {
        // Returns the URL of the first resource, or null when the item has no resources.
        int resourcelistsize = itemNode.getResourceNodeList().size();
        if(resourcelistsize < 1)
        {
            return null;
        }
        ResourceNode currentresnode = itemNode.getResourceNodeList().get(0);
        return currentresnode.getURL(); 
    }
    
    private void saveImage(String cachefilename, Bitmap bitmap)
    {
        // A null bitmap writes nothing and leaves mCacheFile unchanged.
        if(null == bitmap)
        {
            return;    
        }
        FileOutputStream out = null;
        try
        {
            mCacheFile = new File(mContext.getCacheDir(),cachefilename);
            try
            {
                // A failure to create the file is only logged. Opening the stream still tries to
                // create or truncate the file.
                mCacheFile.createNewFile();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            out = new FileOutputStream(mCacheFile);
             // The quality argument has no effect for PNG, which is lossless.
             bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
             out.flush();
        }
        catch (IOException e)
        {
             e.printStackTrace();
        }
        finally
        {
            // The stream is closed in finally, so it is released even when compressing or flushing
            // throws.
            if (out != null)
            {
                try 
                {
                    out.close();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void getMediafilesAccordingBrowseResult(BrowseResult browseresult)
    {
        if (browseresult == null)
        {
            return;
        }
        ListItemInfo listitem;
        String urlstr;
        String mediatype;

        // Only item nodes become rows. Containers in the result are skipped.
        int nconnodes = browseresult.getNContentNodes();
        for (int n = 0; n < nconnodes; n++)
        {
            Node currentnode = browseresult.getContentNode(n);
          
            if (ItemNode.isItemNode(currentnode) == true)
            {
                ContentNode currentcontentnode = new ItemNode();
                ((ItemNode) currentcontentnode).set(currentnode);
                listitem = new ListItemInfo();
                listitem.setItemName(((ItemNode) currentcontentnode).getTitle());
                urlstr = null;
                mediatype = null;
                // The top-quality resource decides the media type. An item with no resource keeps
                // a null type and a null icon URI.
                ResourceNode resNode =
                        ((ItemNode) currentcontentnode).getTopQualityResourceNode();
                if (resNode != null)
                {
                    // For audio, the icon comes from the album art URI. When that is blank, the
                    // word audio itself is used as the icon URI.
                    if (resNode.isAudio())
                    {
                        mediatype = AUDIO;
                        urlstr =
                                ((ItemNode) currentcontentnode).getAlbumArtURI();
                        if (urlstr == null || "".equals(urlstr.trim()))
                        {
                            urlstr = AUDIO;
                        }
                    } else if (resNode.isImage())
                    {
                        mediatype = IMAGE;
                        int nresplist =
                                ((ItemNode) currentcontentnode).getNResourceNodeLists();
                        // Any resource flagged as a thumbnail makes the item's thumbnail resource
                        // URL the icon. The result is the same however many resources carry the
                        // flag.
                        for (int k = 0; k < nresplist; k++)
                        {
                            if (true == ((ItemNode) currentcontentnode).getResourceNode(k).isThumbnail())
                            {
                                urlstr =
                                        ((ItemNode) currentcontentnode).getThumbnailResource().getURL();
                            }
                        }
                        // With no thumbnail the small image resource is tried, and after that the
                        // word image is used.
                        if (urlstr == null || "".equals(urlstr.trim()))
                        {
                            for (int k = 0; k < nresplist; k++)
                            {
                                if (true == ((ItemNode) currentcontentnode).getResourceNode(k).isSmallImage())
                                {
                                    ResourceNode resourcenode =
                                            ((ItemNode) currentcontentnode).getSmallImageResource();
                                    if (resourcenode != null)
                                    {
                                        urlstr = resourcenode.getURL();
                                    }
                                }
                            }
                        }
                        if (urlstr == null || "".equals(urlstr.trim()))
                        {
                            urlstr = IMAGE;
                        }
                    } else if (resNode.isVideo())
                    {
                        mediatype = VIDEO;
                        int nresplist =
                                ((ItemNode) currentcontentnode).getNResourceNodeLists();

                        // For video the order is thumbnail, then album art, then the word video.
                        for (int k = 0; k < nresplist; k++)
                        {
                            if (true == ((ItemNode) currentcontentnode).getResourceNode(k).isThumbnail())
                            {
                                urlstr =
                                        ((ItemNode) currentcontentnode).getThumbnailResource().getURL();
                            }
                        }
                        if (urlstr == null || "".equals(urlstr.trim()))
                        {
                            urlstr =
                                    ((ItemNode) currentcontentnode).getAlbumArtURI();
                        }
                        if (urlstr == null || "".equals(urlstr.trim()))
                        {
                            urlstr = VIDEO;
                        }
                    }
                }

                listitem.setItemMediaType(mediatype);
                listitem.setIconUri(urlstr);
                listitem.setDMSUDNSource(mMediaServerDev.getUDN());
                listitem.setDevice(mMediaServerDev);
                listitem.setItemNode(((ItemNode) currentcontentnode));                
                // Records the DIDL-Lite header of this server with the controller, so each item's
                // device is associated with the header from its own response.
                mMediaController.setDeviceDIDLLiteHeader(mMediaServerDev,
                                                         mDIDLLiteStart);
                // The add and the post happen together under the list's lock. The main thread,
                // which locks the list before walking it, never sees a half-finished add, and
                // messages arrive in the same order as the items.
                synchronized (mDmsContentItemList)
                {
                    mDmsContentItemList.add(listitem);

                    Message msg = Message.obtain();
                    msg.obj = listitem;
                    msg.what = MSG_ADD_NEW_ITEM;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Server "TV", UDN "uuid:a/b" and title "x" give TN_MEDIA_TV_uuid:a_b_x. Slashes in the UDN
     * are replaced so the name stays a single file in the cache directory. Any name longer than
     * 128 characters collapses to one shared name. The prefix is the one clearCahceFiles looks
     * for.
     */
    private String setCacheFileName(String servername, String udn, String titlename)
    {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("TN_MEDIA_");
        strbuf.append(servername);
        strbuf.append("_");
        strbuf.append(udn.replace("/", "_"));
        strbuf.append("_");
        strbuf.append(titlename);
        String cachefilename = strbuf.toString();
        if(cachefilename.length()>128)
        {
            cachefilename ="TN_MEDIA_too_long_name";
        }
        return cachefilename;
    }

    private void recycleTrashBitMap(int recycle_type)
    {
        switch (recycle_type)
        {
            // Frees every tracked bitmap and clears the three sets, so any item can be requested
            // again.
            case RECYCLE_WHOLE:
                for (ListItemInfo item : mTempBitmaps)
                {
                    Util.recycleBitmap(item.getIconBitmap());
                    item.setIconBitmap(null);
                }
                mTempBitmaps.clear();
                mAlreadyRequestItems.clear();
                mCahcheBitmapItems.clear();
                break;
            case RECYCLE_PART:
                recyclePartOfList();
                break;
            default:
                break;
        }
    }

    private void recyclePartOfList()
    {
        ListItemInfo item;
        // With rows 20 to 31 visible and 8 rows per side, the window is 12 to 39, clamped to 0 and
        // to the last index. On an empty list the last index is -1, the loop does not run, and
        // every held bitmap is freed.
        int firstPos =
                mSearchListview.getFirstVisiblePosition() - EACH_SIDE_CACHE_COUNT;
        int lastPos =
                mSearchListview.getLastVisiblePosition() + EACH_SIDE_CACHE_COUNT;
        int totalCount = mCurrPageItemList.size() - 1;
        if (firstPos < 0)
        {
            firstPos = 0;
        }
        if (lastPos > totalCount)
        {
            lastPos = totalCount;
        }
        mCahcheBitmapItems.clear();
        for (int i = firstPos; i <= lastPos; i++)
        {
            item = mCurrPageItemList.get(i);
            mCahcheBitmapItems.add(item);
        }

        for (Iterator<ListItemInfo> iter = mTempBitmaps.iterator(); iter.hasNext();)
        {
            item = iter.next();
            // Bitmaps outside the window are recycled and detached from their item. Removing the
            // item from mAlreadyRequestItems lets it be queued again when it scrolls back into
            // view.
            if (!mCahcheBitmapItems.contains(item))
            {
                Util.recycleBitmap(item.getIconBitmap());
                item.setIconBitmap(null);
                iter.remove();
                mAlreadyRequestItems.remove(item);
            }
        }
    }

    private void addThumbnailTask(ListItemInfo item)
    {
        // Goes to the back of the factory's queue and marks the item as requested.
        ThumbnailFactory.getInstance().addBitmapTask(this, item);
        mAlreadyRequestItems.add(item);
    }

    private void addThumbnailTaskToFirstPos(ListItemInfo item)
    {
        // Goes to the front of the queue, so rows just scrolled into view load before requests
        // that were already pending.
        ThumbnailFactory.getInstance().addBitmapTaskToFirstPos(this, item);
        mAlreadyRequestItems.add(item);
    }

    /**
     * 清除缓存
     */
    private void clearCahceFiles() throws Exception
    {
        File cachepath = mContext.getCacheDir();
        long totlen = 0;
        long currenttime;
        for(File file : cachepath.listFiles())
        {
            // TN_MEDIA_ files older than an hour are deleted. All other files, and TN_MEDIA_ files
            // not yet an hour old, count toward the total size.
            currenttime = System.currentTimeMillis();
            if(file.getName().startsWith("TN_MEDIA_")
                    &&(file.lastModified()+CACHEFILE_EXPIRED_PERIOD)<currenttime)
            {
                if(!file.delete())
                {
                    // One failed delete throws and stops the sweep. onDestroy catches the
                    // exception.
                    throw new Exception();
                }
                continue;
            }
            totlen += file.length();
        }
        // 50 MB is 52,428,800 bytes. Once the remaining files reach that size, every file in the
        // cache directory is deleted, not only the TN_MEDIA_ ones.
        if(totlen >= (1024*1024*50))
        {
            for(File file : cachepath.listFiles())
            {
                if( !file.delete())
                {
                    throw new Exception();
                }
            }
        }
    }

    /**
     * 
     * @category 设置上下文菜单项
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids are the CONTEXT_MENU constants that onContextItemSelected switches on. All
        // items share order 0, so they appear in the order they are added.
        menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.DMS_open_file);
        menu.add(0, CONTEXT_MENU_DOWNLOAD, 0, R.string.DMS_download_file);
        menu.add(0, CONTEXT_MENU_SEND, 0, R.string.DMS_send_file);
        menu.add(0, CONTEXT_MENU_DETIALS, 0, R.string.DMS_detials_file);
    }

    /**
     * 
     * @category 上下文菜单的选择
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);
        int selected = item.getItemId();
        switch (selected)
        {
            // Open clears the active flag on every result, marks the long-pressed item and plays
            // the full list.
            case CONTEXT_MENU_OPEN:
                synchronized (mDmsContentItemList)
                {
                    for (ListItemInfo iteminfo : mDmsContentItemList)
                    {
                        iteminfo.setActiveFlag(false);
                    }
                }
                mLongClickedNode.setActiveFlag(true);
                playMediaItem();
                break;
            case CONTEXT_MENU_DOWNLOAD:
                DownloadManager dm = DownloadManager.getInstance();
                // Queues a download of the long-pressed item's node from the server it came from.
                dm.addDownloadItem(mLongClickedNode.getDevice(),
                                   mLongClickedNode.getItemNode());
                break;
            case CONTEXT_MENU_SEND:
                synchronized (mDmsContentItemList)
                {
                    for (ListItemInfo iteminfo : mDmsContentItemList)
                    {
                        iteminfo.setActiveFlag(false);
                    }
                }
                mLongClickedNode.setActiveFlag(true);

                RemotePlayerManager mRemotePMR =
                        RemotePlayerManager.getInstance();
                // Send hands the full result list, with the long-pressed item marked active, to
                // the remote player manager. It then starts the renderer screen with type
                // beamtoplayer from the activity that GlobalVariables tracks as current.
                mRemotePMR.setToPlayItemsList(mDmsContentItemList);
                Intent intent = new Intent(mAppContext, DMRActivity.class);
                intent.setType("beamtoplayer");
                GlobalVariables.getgNowActivity().startActivity(intent);
                break;
            case CONTEXT_MENU_DETIALS:
                // Details lists label and value pairs from getData in a dialog that has only a
                // close button.
                View DialogView =
                        LayoutInflater.from(this).inflate(R.layout.detail, null);
                ListView title = (ListView) DialogView.findViewById(R.id.dialoglist);
                SimpleAdapter adapter =
                        new SimpleAdapter(this, getData(), R.layout.dialog_item,
                                          new String[] {
                                                  TITLE, INFO
                                          }, new int[] {
                                                  R.id.title, R.id.titlename
                                          });
                title.setAdapter(adapter);
                mAlertDialog =
                        new AlertDialog.Builder(this).setTitle(R.string.DMS_detials_file)
                                .setView(DialogView)
                                .setNegativeButton(R.string.common_dialog_btn_text_close,
                                                   null).create();
                mAlertDialog.show();
                break;
            default:
                break;
        }
        // Returns false whichever action ran.
        return false;
    }

    private void playMediaItem()
    {
        LocalPlayerManager mPMR = LocalPlayerManager.getInstance();
        // The player receives the full result list, which carries the active flags set just before
        // this call, then the mode and this host's interface address, and then play is called.
        mPMR.setListItemInfoList(mDmsContentItemList);
        mPMR.setWorkMode(1);
        mPMR.setDmcIpAddr(HostInterface.getInterface());
        mPMR.play();
    }

    /**
     * 
     * @category 详细信息
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> getData()
    {
        ResourceNode resNode = null;
        String tittlevalue = null;
        String genrevalue = null;
        String sizevalue = null;
        String mediasize = null;
        String datevalue = null;
        String resolutionvalue = null;
        String albumvalue = null;
        String artistvalue = null;
        String durationvalue = null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ItemNode itemnode = mLongClickedNode.getItemNode();

        // An item without a node or without a resource yields an empty list, and the dialog then
        // shows no rows.
        if (itemnode == null)
        {
            return list;
        }
        resNode = itemnode.getTopQualityResourceNode();
        if (resNode == null)
        {
            return list;
        }
        // Each blank or missing value is replaced by the unknown-value text.
        tittlevalue = itemnode.getTitle();
        if (tittlevalue == null || "".equals(tittlevalue.trim()))
        {
            tittlevalue = getString(R.string.DMS_file_unknown_vale);
        }
        genrevalue = itemnode.getGenre();
        if (genrevalue == null || "".equals(genrevalue.trim()))
        {
            genrevalue = getString(R.string.DMS_file_unknown_vale);
        }
        albumvalue = itemnode.getAlbum();
        if (albumvalue == null || "".equals(albumvalue.trim()))
        {
            albumvalue = getString(R.string.DMS_file_unknown_vale);
        }
        artistvalue = itemnode.getArtist();
        if (artistvalue == null || "".equals(artistvalue.trim()))
        {
            artistvalue = getString(R.string.DMS_file_unknown_vale);
        }
        mediasize = resNode.getSize();
        // Size is in bytes and is shown in whole kB; for example "5000" shows as "4 kB". Text that
        // is not a number shows as unknown.
        sizevalue = BrowseManager.sizeInKB(mediasize);
        if (sizevalue == null || "".equals(sizevalue.trim()))
        {
            sizevalue = getString(R.string.DMS_file_unknown_vale);
        }
        durationvalue = resNode.getDuration();
        if (durationvalue == null || "".equals(durationvalue.trim()))
        {
            durationvalue = getString(R.string.DMS_file_unknown_vale);
        }
        datevalue = itemnode.getDate();
        if (datevalue == null || "".equals(datevalue.trim()))
        {
            datevalue = getString(R.string.DMS_file_unknown_vale);
        }
        resolutionvalue = resNode.getResolution();
        if (resolutionvalue == null || "".equals(resolutionvalue.trim()))
        {
            resolutionvalue = getString(R.string.DMS_file_unknown_vale);
        }
        // Audio shows seven rows: title, genre, album, artist, size, duration and date.
        if (resNode.isAudio())
        {
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put(TITLE, getString(R.string.DMS_file_title_name_emotion));
            map1.put(INFO, tittlevalue);
            list.add(map1);

            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(TITLE, getString(R.string.DMS_file_genre));
            map2.put(INFO, genrevalue);
            list.add(map2);

            Map<String, Object> map3 = new HashMap<String, Object>();
            map3.put(TITLE, getString(R.string.DMS_file_album));
            map3.put(INFO, albumvalue);
            list.add(map3);

            Map<String, Object> map8 = new HashMap<String, Object>();
            map8.put(TITLE, getString(R.string.DMS_artist));
            map8.put(INFO, artistvalue);
            list.add(map8);

            Map<String, Object> map4 = new HashMap<String, Object>();
            map4.put(TITLE, getString(R.string.DMS_file_size_emotion));
            map4.put(INFO, sizevalue);
            list.add(map4);

            Map<String, Object> map5 = new HashMap<String, Object>();
            map5.put(TITLE, getString(R.string.DMS_file_duration));
            map5.put(INFO, durationvalue);
            list.add(map5);

            Map<String, Object> map6 = new HashMap<String, Object>();
            map6.put(TITLE, getString(R.string.DMS_file_date));
            map6.put(INFO, datevalue);
            list.add(map6);
        } else if (resNode.isImage())
        {
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put(TITLE, getString(R.string.DMS_file_title_name_emotion));
            map1.put(INFO, tittlevalue);
            list.add(map1);

            Map<String, Object> map4 = new HashMap<String, Object>();
            map4.put(TITLE, getString(R.string.DMS_file_size_emotion));
            map4.put(INFO, sizevalue);
            list.add(map4);

            Map<String, Object> map6 = new HashMap<String, Object>();
            map6.put(TITLE, getString(R.string.DMS_file_date));
            map6.put(INFO, datevalue);
            list.add(map6);

            Map<String, Object> map7 = new HashMap<String, Object>();
            map7.put(TITLE, getString(R.string.DMS_file_resolution));
            map7.put(INFO, resolutionvalue);
            list.add(map7);
        } else if (resNode.isVideo())
        {
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put(TITLE, getString(R.string.DMS_file_title_name_emotion));
            map1.put(INFO, tittlevalue);
            list.add(map1);

            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(TITLE, getString(R.string.DMS_file_genre));
            map2.put(INFO, genrevalue);
            list.add(map2);

            Map<String, Object> map3 = new HashMap<String, Object>();
            map3.put(TITLE, getString(R.string.DMS_file_album));
            map3.put(INFO, albumvalue);
            list.add(map3);

            Map<String, Object> map4 = new HashMap<String, Object>();
            map4.put(TITLE, getString(R.string.DMS_file_size_emotion));
            map4.put(INFO, sizevalue);
            list.add(map4);

            Map<String, Object> map5 = new HashMap<String, Object>();
            map5.put(TITLE, getString(R.string.DMS_file_duration));
            map5.put(INFO, durationvalue);
            list.add(map5);

            Map<String, Object> map6 = new HashMap<String, Object>();
            map6.put(TITLE, getString(R.string.DMS_file_date));
            map6.put(INFO, datevalue);
            list.add(map6);

            Map<String, Object> map7 = new HashMap<String, Object>();
            map7.put(TITLE, getString(R.string.DMS_file_resolution));
            map7.put(INFO, resolutionvalue);
            list.add(map7);
        }
        return list;
    }

    /**
     * 
     * @category 填充界面数据
     */
    private void fillCurrPageAdapterData()
    {
        // Copies the slice of the current page into the adapter's list. Page 1 of 2500 results
        // covers indexes 1000 through 1999, and the last page stops at the final item.
        int startInd = mPageIndex * PAGE_ITEM_COUNT;
        int endInd = (mPageIndex + 1) * PAGE_ITEM_COUNT;

        ListItemInfo item;
        synchronized (mDmsContentItemList)
        {
            mCurrPageItemList.clear();
            int totalCount = mDmsContentItemList.size();
            for (int i = startInd; (i < endInd) && (i < totalCount); i++)
            {
                item = mDmsContentItemList.get(i);
                mCurrPageItemList.add(item);
                // An update message is posted for each item copied, and all of them are processed
                // after the copy has finished.
                mHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    dismissDialog(PROGRESS_DIALOG);
                }
            }
        }

    }

    /**
     * 设置当前选中项，若参数为空时，默认选中第一项
     * 
     * @param itemInfo 要设置为选中状态的项
     */
    private void setActiveItem(ListItemInfo itemInfo)
    {
        // The lock is held while the flags are walked, so the search thread cannot add an item
        // during the pass.
        synchronized (mDmsContentItemList)
        {
        // 先将所有的项设置为未选中状态
        for (ListItemInfo info : mDmsContentItemList)
        {
            info.setActiveFlag(false);
        }

        if ((itemInfo != null) && mDmsContentItemList.contains(itemInfo))
        {
            itemInfo.setActiveFlag(true);
        } else
        // 默认选择第一项
        {
            // When the given item is null or not in the list, the first result is marked. This
            // needs at least one result.
            ListItemInfo targetItem = mDmsContentItemList.get(0);
            if (targetItem != null)
            {
                targetItem.setActiveFlag(true);
            }
        }
        }
    }

    /**
     * Returns the opening DIDL-Lite tag with its attributes, or a bare tag when the text is null
     * or the tag is not found. For <r><DIDL-Lite a="1"><item/> the tag starts at index 3 and its >
     * sits at 19, so substring(3, 20) gives <DIDL-Lite a="1">.
     */
    private String getDIDILiteNameSpace(String namespacestr)
    {
        if (namespacestr == null)
        {
            return "<DIDL-Lite>";
        }
        
        String DIDILiteStartStr = "<DIDL-Lite";
        int DIDLStartIdx;
        int DIDLEndIdx;
        DIDLStartIdx = namespacestr.indexOf(DIDILiteStartStr);
        DIDLEndIdx = namespacestr.indexOf(">", DIDLStartIdx);
        if ((-1 == DIDLStartIdx) || (-1 == DIDLEndIdx))
        {
            return "<DIDL-Lite>";
        }
        if (DIDLEndIdx < DIDLStartIdx)
        {
            return "<DIDL-Lite>";
        }
        namespacestr = namespacestr.substring(DIDLStartIdx, DIDLEndIdx + 1);
        return namespacestr;
    }

    /**
     * Wraps the result and posts it, so setItemBitmap runs on the handler's thread. After
     * onDestroy the bitmap is recycled and null is posted, which takes the item out of the
     * requested set. The method always returns true.
     */
    @Override
    public boolean onBitmapReady(ListItemInfo info, Bitmap bitmap)
    {
        if(mIsStop)
        {
            Util.recycleBitmap(bitmap);
            bitmap = null;
        }
        BitmapBundle bb = new BitmapBundle();
        bb.mItemInfo = info;
        bb.mBitmap = bitmap;
        Message msg = Message.obtain();
        msg.what = MSG_BITMAP_READY;
        msg.obj = bb;
        mHandler.sendMessage(msg);
        return true;
    }

    private void setItemBitmap(BitmapBundle bundle)
    {
        ListItemInfo info = bundle.mItemInfo;
        Bitmap bitmap = bundle.mBitmap;
        // Without an item the bitmap has no owner, so it is recycled straight away.
        if (info == null)
        {
            Util.recycleBitmap(bitmap);
            bitmap = null;
            return;
        }
        info.setIconBitmap(bitmap);
        // A bitmap is tracked so it can be recycled later. A null result clears the request mark,
        // so scrolling can ask for the item again.
        if(bitmap != null)
        {
            mTempBitmaps.add(info);
        }
        else
        {
            mAlreadyRequestItems.remove(info);
        }
    }

    /**
     * Pairs an item with its bitmap so that both travel in a single handler message.
     */
    private class BitmapBundle
    {
        ListItemInfo mItemInfo;
        Bitmap mBitmap;
    }

}
