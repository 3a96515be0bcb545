/*
 * Shows the download manager's tasks in an expandable list with four groups: downloading, waiting,
 * complete, and failed or canceled. initialData sorts a copy of the manager's task list into four
 * per-status lists. It registers them through addInfo in a fixed order, so each group index equals
 * one of the DOWNLOAD_LIST..FAILED_LIST constants. A Runnable on mViewHandler rebuilds these lists
 * every two seconds and notifies the adapter; while the list is scrolling it waits one second
 * instead. The adapter reads mListGroup and mListOfChild and wires row and header buttons to
 * DownloadManager removal calls, and tapping a completed row opens its file.
 */
package com.huawei.android.dlna.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.ExpandableListBaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.downloader.DownloadStatus;
import com.huawei.android.dlna.downloader.DownloadTask;
import com.huawei.android.dlna.localfileshare.FileUtil;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownLoadResultActivity extends ExpandableListBaseActivity{
    /**
     * Group indices; they hold only because addInfo is called in this same order in initialData
     * and mUpdateListView, and getChildView and getGroupView switch on them.
     */
    final private static int DOWNLOAD_LIST = 0;
    final private static int WAIT_LIST = 1;
    final private static int COMPLETE_LIST = 2;
    final private static int FAILED_LIST = 3;
    final private static int DELETE_LIST_OPTION = 1;
    final private static int MENU_LIST1 = Menu.FIRST;

    /**
     * False while the list is being touched or flung, so the periodic refresh does not rebuild the
     * data under a moving list; it becomes true again once scrolling is idle.
     */
    private boolean mCanUpdateListView = true;
    DownloadManager mDownManager = DownloadManager.getInstance();
    ExpandableListAdapter mAdapter;
    List<String> mListGroup;
    /**
     * Holds references to the four per-status lists rather than copies, so clearing and refilling
     * those lists changes what the adapter shows.
     */
    List<List<DownloadTask>> mListOfChild = new ArrayList<List<DownloadTask>>();
    ArrayList<DownloadTask> mRunningList = new ArrayList<DownloadTask>();
    ArrayList<DownloadTask> mFailedList = new ArrayList<DownloadTask>();
    ArrayList<DownloadTask> mCompleteList = new ArrayList<DownloadTask>();
    ArrayList<DownloadTask> mWaitList = new ArrayList<DownloadTask>();
    
    Button mGroupButton;
    /**
     * Set by the first stop press on a downloading or waiting row and cleared at the end of each
     * refresh, so at most one such removal is sent per refresh cycle; complete and failed rows
     * ignore it.
     */
    private boolean isClick = false;

    @Override
    protected void onResume() {
        // A positive id marks a pending Wi-Fi dialog; the id is held in a local and stored again
        // after showDialog, so the global ends with the same id whatever closeWifiStateDialog does
        // to it.
        if (GlobalVariables.getWIFI_DIALOG_ID() > 0)
        {
            int wifiDialogId = GlobalVariables.getWIFI_DIALOG_ID();
            Util.closeWifiStateDialog();
            showDialog(wifiDialogId);
            GlobalVariables.setWIFI_DIALOG_ID(wifiDialogId);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getResources().getText(R.string.DownLoad_manage));
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before the adapter is built and groups are expanded, since both read mListGroup
        // and mListOfChild.
        initialData();

        mAdapter = new MyExpandableListAdapter(this);
        setListAdapter(mAdapter);

        int nGroupCount = mAdapter.getGroupCount();
        ExpandableListView view = getExpandableListView();
        view.setPadding(0, 0, 0, 0);
        // Only groups holding at least one task start expanded; empty groups stay collapsed.
        for (int iFor = 0; iFor < nGroupCount; iFor++){
            // Expand the groups that have children
            if (mListOfChild.get(iFor).size() > 0)
                view.expandGroup(iFor);
        }
        
        view.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle (touch scroll or fling) pauses refreshes;
                // mUpdateListView checks this flag.
                if (scrollState == SCROLL_STATE_IDLE) {
                    mCanUpdateListView = true;
                } else {
                    mCanUpdateListView = false;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // First refresh comes two seconds after creation; each run then schedules the next.
        mViewHandler.postDelayed(mUpdateListView, 2000);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.download_result_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Children are the DownloadTask objects held in mListOfChild, so the cast matches what
        // getChild returns.
        DownloadTask task = (DownloadTask) mAdapter.getChild(groupPosition, childPosition);
        // Only completed tasks open a viewer; other rows just fall through to the base handler.
        if (task.getStatus() == DownloadStatus.COMPLETE){
            Uri fileUri;
            Intent activityIntent;
            fileUri = Uri.fromFile(new File(task.getTargetFileName()));
            activityIntent = new Intent(Intent.ACTION_VIEW);
            // The type comes from the file extension through getMimeType; if no activity can
            // handle the intent the exception is caught and the tap does nothing.
            activityIntent.setDataAndType(fileUri, getMimeType(task.getTargetFileName()));
            try {
                startActivity(activityIntent);
            } catch (ActivityNotFoundException ex) {
            }
        }
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    /**
     * Bundles the views of one task row; getChildView stores it as the row's tag.
     */
    static class Holder {
        ImageView mImageView;
        TextView mTextView;
        Button mButton;
        View mDetails;
        ProgressBar mProgressBar;
    };

    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        public MyExpandableListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mListOfChild.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions within the group, so they follow the current list order
            // rather than a task's identity.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mListOfChild.get(groupPosition).size();
        }

        /**
         * Sizes are dp turned into pixels with +0.5 rounding: at density 1.5 the height is
         * 64*1.5+0.5 = 96.5, cut to 96 px, and the left padding is 40*1.5+0.5 = 60.5, cut to 60
         * px.
         */
        public TextView getGenericView() {  
            // Layout parameters for the ExpandableListView  
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(  
                ViewGroup.LayoutParams.FILL_PARENT, (int)(64 * getResources().getDisplayMetrics().density + 0.5f));  
        
            TextView textView = new TextView(DownLoadResultActivity.this);  
            textView.setLayoutParams(lp);  
            // Center the text vertically  
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);  
            // Set the text starting position  
            textView.setPadding((int)(40 * getResources().getDisplayMetrics().density + 0.5f), 0, 0, 0);
            return textView;  
        }  

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each call
            // builds fresh views and fresh listeners bound to the current task.
            View view = mInflater.inflate(R.layout.download_item, null);
            Holder holder = new Holder();
            holder.mImageView = (ImageView) view.findViewById(R.id.download_icon);
            holder.mTextView = (TextView) view.findViewById(R.id.download_title);
            holder.mButton = (Button) view.findViewById(R.id.stop);
            holder.mProgressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            holder.mDetails = view.findViewById(R.id.details);
            final DownloadTask task = (DownloadTask) getChild(groupPosition, childPosition);
            // The details line shows the result_from text followed by the source device name, plus
            // the total size formatted by Util.fileSizeMsg.
            String device = getString(R.string.result_from) + task.getDeviceName();
            String fileSize = Util.fileSizeMsg(task.getFileTotLength());
            ((TextView)holder.mDetails.findViewById(R.id.device)).setText(device);
            ((TextView)holder.mDetails.findViewById(R.id.size)).setText(fileSize);
            switch (groupPosition) {
            case DOWNLOAD_LIST:
                // Total length is the bar's maximum and bytes done its value; for example a total
                // of 2048 with progress 512 fills a quarter of the bar.
                Util.setProgress(holder.mProgressBar, task.getProgress(), task.getFileTotLength());
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mImageView
                        .setBackgroundResource(android.R.drawable.stat_sys_download);
                holder.mImageView.setVisibility(View.VISIBLE);
                
                // Stop removes only this task from the manager; the row disappears on the next
                // refresh, when the lists are rebuilt.
                holder.mButton.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClick)
                        {
                            isClick = true; 
                            mDownManager.removeOneTask(task);
                        }
                    }
                });
                
                break;
            case WAIT_LIST:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mImageView
                        .setBackgroundResource(android.R.drawable.stat_sys_download_done);
                holder.mButton.setOnClickListener( new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (!isClick)
                        {
                            isClick = true; 
                            mDownManager.removeOneTask(task);
                        }
                    }
                });
                break;
            // Completed and failed rows share the same look, and their button removes the task
            // without the isClick guard.
            case COMPLETE_LIST:
            case FAILED_LIST:
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mImageView
                        .setBackgroundResource(android.R.drawable.stat_sys_download_done);
                holder.mButton.setOnClickListener( new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        mDownManager.removeOneTask(task);
                    }
                });
                break;
            default:
                break;
            }

            String taskName = task.getTaskName();
            // Only the part after the last platform file separator is shown: with "/" as
            // separator, "music/a.mp3" shows "a.mp3", and a name with no separator is shown whole.
            int index = taskName.lastIndexOf(System.getProperty("file.separator"));
            if (-1 != index){
                holder.mTextView.setText(taskName.substring(index + 1));
            } else {
                holder.mTextView.setText(taskName);
            }
            // The holder is tagged on the row, though each call still builds a new holder.
            view.setTag(holder);
            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mListGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mListGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // Each header is inflated anew; its delete button is made visible only when the
            // group's list holds tasks, and otherwise keeps whatever visibility the layout gives
            // it.
            View view = mInflater.inflate(R.layout.download_group, null);
            TextView tv = (TextView) view.findViewById(R.id.download_groupTitle);
            tv.setText(getGroup(groupPosition).toString());
            // This field is overwritten for every header built, so afterwards it refers to
            // whichever group's button was created last.
            mGroupButton = (Button) view.findViewById(R.id.download_groupDelete);
            switch (groupPosition){
            case DOWNLOAD_LIST:
                if (mRunningList.size() > 0)
                    mGroupButton.setVisibility(View.VISIBLE);
                mGroupButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each header button asks the manager to drop that whole category; the
                        // list reflects it on the next refresh.
                        mDownManager.removeDownloadTask();
                    }
                });
                break;
            case WAIT_LIST:
                if (mWaitList.size() > 0)
                    mGroupButton.setVisibility(View.VISIBLE);
                mGroupButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDownManager.removeWaitingTask();
                    }
                });
                break;
            case COMPLETE_LIST:
                if (mCompleteList.size() > 0)
                    mGroupButton.setVisibility(View.VISIBLE);
                mGroupButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDownManager.removeCompleteTask();
                    }
                });
                break;
            case FAILED_LIST:
                if (mFailedList.size() > 0)
                    mGroupButton.setVisibility(View.VISIBLE);
                mGroupButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDownManager.removeFailedTask();
                    }
                });
                break;
            default : break;
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

    }

    static final protected int UPDATE_ADAPTER = 0;
    private Handler mViewHandler = new Handler();
    /**
     * Periodic refresh: re-sorts the manager's tasks into the four lists, notifies the adapter,
     * collapses empty groups, then schedules itself again.
     */
    private Runnable mUpdateListView = new Runnable() {
        @Override
        public void run() {
            // While scrolling, the rebuild is skipped and retried after one second instead of two.
            if (!mCanUpdateListView){
                mViewHandler.postDelayed(mUpdateListView, 1000);
                return;
            }
            ArrayList<DownloadTask> allList = mDownManager.getDownloadTaskList();
            // ArrayList.clone is a shallow copy: the loop iterates a snapshot of the list, but the
            // task objects are the same ones the manager holds.
            ArrayList<DownloadTask> tmpList = (ArrayList<DownloadTask>)(allList.clone());
            mRunningList.clear();
            mCompleteList.clear();
            mWaitList.clear();
            mFailedList.clear();
 
            for (DownloadTask task : tmpList){
                switch (task.getStatus()) {
                    case DOWNLOADING:
                        mRunningList.add(task);
                    break;
                    case COMPLETE:
                        mCompleteList.add(task);
                    break;
                    case WAITING:
                        mWaitList.add(task);
                    break;
                    case CANCELED:
                    // CANCELED and FAILED both land in the failed list; the missing break falls
                    // into default, which only breaks.
                    case FAILED:
                        mFailedList.add(task);
                    default:
                    break;
                }
            }
            // Groups and child lists are cleared and re-added in the same order, keeping each
            // index aligned with the group constants.
            mListGroup.clear();
            mListOfChild.clear();
            addInfo(getString(R.string.Downloading), mRunningList);
            addInfo(getString(R.string.Downloadwait), mWaitList);
            addInfo(getString(R.string.Downloaddone), mCompleteList);
            addInfo(getString(R.string.download_error), mFailedList);
            ((MyExpandableListAdapter)mAdapter).notifyDataSetChanged();
            ExpandableListView view = getExpandableListView();
            int nGroupCount = mAdapter.getGroupCount();
            // Groups that have become empty are collapsed; groups that gain tasks are not expanded
            // again here.
            for (int iFor = 0; iFor < nGroupCount; iFor++){
                // Collapse the groups that have no children
                if (mListOfChild.get(iFor).size() == 0) {
                    view.collapseGroup(iFor);
                }
            }
            // Reopens the stop buttons on downloading and waiting rows for the next cycle.
            isClick = false;
            mViewHandler.postDelayed(mUpdateListView, 2000);
        }
    };

    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the self-rescheduling refresh once the activity is
        // destroyed.
        mViewHandler.removeCallbacks(mUpdateListView);
    }

    /**
     * Does not clear the lists first, so it is meant for the first fill from onCreate; later
     * rebuilds happen in mUpdateListView.
     */
    public void initialData(){
        mListGroup = new ArrayList<String>();
        ArrayList<DownloadTask> allList = mDownManager.getDownloadTaskList();
        ArrayList<DownloadTask> tmpList = (ArrayList<DownloadTask>)(allList.clone());
 
        for (DownloadTask task : tmpList){
            switch (task.getStatus()) {
                case DOWNLOADING:
                    mRunningList.add(task);
                break;
                case COMPLETE:
                    mCompleteList.add(task);
                break;
                case WAITING:
                    mWaitList.add(task);
                break;
                case CANCELED:
                case FAILED:
                    mFailedList.add(task);
                default:
                break;
            }
        }
        addInfo(getString(R.string.Downloading), mRunningList);
        addInfo(getString(R.string.Downloadwait), mWaitList);
        addInfo(getString(R.string.Downloaddone), mCompleteList);
        addInfo(getString(R.string.download_error), mFailedList);
    }

    /**
     * Title and child list are appended together, so both lists keep the same index for each
     * group.
     */
    public void addInfo(String mgroup, ArrayList<DownloadTask> childlist){
        mListGroup.add(mgroup);
        mListOfChild.add(childlist);
    }

    /**
     * Matching is on the lower-cased name, so "photo.JPG" counts as ".jpg". Images pass the
     * extension with its dot to FileUtil.getImageType; video and audio get wildcard types.
     * "clip.3gpp" does not end in ".3gp", so it counts as audio.
     */
    private String getMimeType(String filename){ 
        String type="";
        filename = filename.toLowerCase();
        if(filename.endsWith(".jpg")||filename.endsWith(".png")||filename.endsWith(".bmp")||filename.endsWith(".gif")) { 
            type = FileUtil.getImageType(filename.substring(filename.lastIndexOf(".")));
        } else if(filename.endsWith(".mp4")||filename.endsWith(".3gp")||filename.endsWith(".3g2")||filename.endsWith(".avi")||filename.endsWith(".wmv")){ 
            type = "video/*"; 
        } else if(filename.endsWith(".mp3")||filename.endsWith(".3gpp")||filename.endsWith(".amr")||filename.endsWith(".wav")||filename.endsWith(".wma")||filename.endsWith(".ogg")||filename.endsWith(".m4a")){ 
            type = "audio/*"; 
        } 
        return type; 
    }
}
