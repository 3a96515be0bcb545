/*
 * Shows the upload queue held by UploadTaskManager as an expandable list with four groups:
 * ongoing, waiting, completed, and failed or canceled. initialData takes a snapshot of the
 * manager's task list, sorts the tasks by status into four lists and registers them through
 * addInfo, so each group's index matches the UPLOAD_LIST to FAILED_LIST constants. A
 * self-reposting Runnable on the main-thread Handler re-sorts the tasks every two seconds. While
 * the list is scrolling it waits instead, based on the mCanUpdateListView flag that the scroll
 * listener sets. The adapter reads the shared lists directly, and its row and group buttons ask
 * the manager to remove tasks; the next refresh shows the result.
 */
package com.huawei.android.dlna.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.huawei.android.dlna.localfileshare.FileUtil;
import com.huawei.android.dlna.uploader.UploadStatus;
import com.huawei.android.dlna.uploader.UploadTask;
import com.huawei.android.dlna.uploader.UploadTaskManager;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists upload tasks by state and lets the user remove them or open a finished file.
 */
public class UpLoadResultActivity extends ExpandableListBaseActivity {
    /**
     * Always a MyExpandableListAdapter; the refresh Runnable casts it back to call
     * notifyDataSetChanged.
     */
    ExpandableListAdapter mAdapter;

    /**
     * Group titles, kept parallel to mListOfChild: index i in both lists describes the same group.
     * Stays null until initialData runs.
     */
    List<String> mListGroup;
    Button mGroupButton;
    /**
     * Written by the scroll listener and read by the refresh Runnable; false while the list is
     * being touched or flung.
     */
    private boolean mCanUpdateListView = true;
    UploadTaskManager mUploadManager = UploadTaskManager.getInstance();

    /**
     * Holds the four status lists themselves, not copies, so clearing and refilling them during a
     * refresh changes what the adapter shows.
     */
    List<List<UploadTask>> mListOfChild = new ArrayList<List<UploadTask>>();
    // runningList
    ArrayList<UploadTask> mRunningList = new ArrayList<UploadTask>();
    // failedList
    ArrayList<UploadTask> mFailedList = new ArrayList<UploadTask>();
    // completeList
    ArrayList<UploadTask> mCompleteList = new ArrayList<UploadTask>();
    // waitList
    ArrayList<UploadTask> mWaitList = new ArrayList<UploadTask>();

    protected static final int UPDATE_ADAPTER = 0;

    /**
     * Group indices must match the order of the addInfo calls in initialData and in the refresh
     * Runnable; reordering those calls would mismatch the switches in getChildView and
     * getGroupView.
     */
    private static final int UPLOAD_LIST = 0;

    private static final int WAIT_LIST = 1;

    private static final int COMPLETE_LIST = 2;

    private static final int FAILED_LIST = 3;

    /**
     * Set by the first stop click on an ongoing or waiting row and cleared on each refresh, so at
     * most one such removal happens per two-second cycle. The completed and failed row buttons do
     * not check it.
     */
    private boolean isClick = false;

    @Override
    protected void onResume() {
        // A positive ID means a Wi-Fi dialog was recorded as showing; it is closed through Util,
        // shown again by ID on this activity, and the ID is stored back.
        int dialogId = GlobalVariables.getWIFI_DIALOG_ID();
        if (dialogId > 0) {
            dialogId = GlobalVariables.getWIFI_DIALOG_ID();
            Util.closeWifiStateDialog();
            showDialog(dialogId);
            GlobalVariables.setWIFI_DIALOG_ID(dialogId);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate runs.
        setTitle(getResources().getText(R.string.setting_upload_title_emotion));
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run before the adapter is created, because the adapter's getGroupCount reads
        // mListGroup, which is allocated in initialData.
        initialData();

        mAdapter = new MyExpandableListAdapter(this);
        setListAdapter(mAdapter);

        int nGroupCount = mAdapter.getGroupCount();
        ExpandableListView ev = getExpandableListView();
        ev.setPadding(0, 0, 0, 0);
        // Only groups that already have tasks start expanded.
        for (int i = 0; i < nGroupCount; i++) {
            int nChildCount = mListOfChild.get(i).size();
            if (nChildCount > 0) {
                ev.expandGroup(i);
            }
        }

        ev.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Refreshes are allowed only when scrolling is idle, so rows are not rebuilt under
                // the user's finger.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mCanUpdateListView = true;
                } else {
                    mCanUpdateListView = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Starts the refresh loop; the Runnable reposts itself, and the loop runs until onDestroy
        // removes it.
        mViewHandler.postDelayed(mUpdateListView, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.upload_result_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // Only completed uploads open a viewer; rows in other states just fall through to the
        // superclass.
        UploadTask task = (UploadTask) mAdapter.getChild(groupPosition, childPosition);
        if (task.getStatus() == UploadStatus.COMPLETE) {
            // Opens the local source file, not the uploaded copy.
            Uri uri = Uri.fromFile(new File(task.getSrcFileName()));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, getMimeType(task.getSrcFileName()));
            try {
                // If no app handles the URI and type, the exception is swallowed and the tap does
                // nothing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting refresh; without this the Runnable would keep firing and
        // touching views after the activity is gone.
        mViewHandler.removeCallbacks(mUpdateListView);
    }

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * Runnable runs there and can touch views and the shared lists.
     */
    private Handler mViewHandler = new Handler();

    /**
     * Periodic refresh that rebuilds the four status lists from the manager and updates the view.
     */
    private Runnable mUpdateListView = new Runnable() {
        public void run() {
            if (!(mCanUpdateListView)) {
                // While scrolling, it retries after one second instead of waiting the full
                // two-second period.
                mViewHandler.postDelayed(mUpdateListView, 1000);
            } else {
                ArrayList<UploadTask> allList = mUploadManager.getUploadTaskList();
                // Iterates over a shallow copy, so removals or additions made to the manager's own
                // list do not alter this loop's iteration.
                ArrayList<UploadTask> tmpList = (ArrayList<UploadTask>) allList.clone();
                mRunningList.clear();
                mCompleteList.clear();
                mWaitList.clear();
                mFailedList.clear();
                for (UploadTask task : tmpList) {
                    UploadStatus stat = task.getStatus();
                    switch (stat) {
                        case ONGOING:
                            mRunningList.add(task);
                            break;
                        case COMPLETE:
                            mCompleteList.add(task);
                            break;
                        case WAITING:
                            mWaitList.add(task);
                            break;
                        case FAILED:
                        // Canceled tasks are shown in the same group as failed ones.
                        case CANCELED:
                            mFailedList.add(task);
                            break;
                        default:
                            break;
                    }
                }
                // Re-adds the same list objects in the fixed order, so group indices keep matching
                // the constants.
                mListGroup.clear();
                mListOfChild.clear();
                addInfo(getString(R.string.uploading_emotion), mRunningList);
                addInfo(getString(R.string.Downloadwait), mWaitList);
                addInfo(getString(R.string.Downloaddone), mCompleteList);
                addInfo(getString(R.string.download_error), mFailedList);
                ((MyExpandableListAdapter) mAdapter).notifyDataSetChanged();
                ExpandableListView ev = getExpandableListView();
                int nGroupCount = mAdapter.getGroupCount();
                // Collapses groups that have become empty. Groups that have gained tasks are not
                // expanded, so the user's expand or collapse choices on non-empty groups are kept.
                for (int i = 0; i < nGroupCount; i++) {
                    if (mListOfChild.get(i).size() == 0) {
                        ev.collapseGroup(i);
                    }
                }
                // Re-arms the stop buttons on ongoing and waiting rows now that the lists reflect
                // any earlier removal.
                isClick = false;
                mViewHandler.postDelayed(mUpdateListView, 2000);
            }
        }
    };

    /**
     * Builds the group titles and fills the status lists once. It appends without clearing, so
     * calling it again would duplicate tasks.
     */
    public void initialData() {
        // Group of array list, the title name of an Expandable list
        mListGroup = new ArrayList<String>();

        // get tasks from the upload manager and add them to child list
        ArrayList<UploadTask> allList = mUploadManager.getUploadTaskList();
        ArrayList<UploadTask> tmpList = (ArrayList<UploadTask>) allList.clone();
        for (UploadTask task : tmpList) {
            UploadStatus stat = task.getStatus();
            switch (stat) {
                case ONGOING:
                    mRunningList.add(task);
                    break;
                case COMPLETE:
                    mCompleteList.add(task);
                    break;
                case WAITING:
                    mWaitList.add(task);
                    break;
                case FAILED:
                case CANCELED:
                    mFailedList.add(task);
                    break;
                default:
                    break;
            }
        }
        addInfo(getString(R.string.uploading_emotion), mRunningList);
        addInfo(getString(R.string.Downloadwait), mWaitList);
        addInfo(getString(R.string.Downloaddone), mCompleteList);
        addInfo(getString(R.string.download_error), mFailedList);
    }

    /**
     * Appends one group: the title goes to mListGroup and the list to mListOfChild at the same
     * index.
     */
    public void addInfo(String mgroup, ArrayList<UploadTask> childlist) {
        // add the group list
        mListGroup.add(mgroup);
        // add the child list to the highest list
        mListOfChild.add(childlist);
    }

    /**
     * Reads the activity's shared lists directly rather than keeping its own copy.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;

        public MyExpandableListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return mListOfChild.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are simply positions within the group.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mListOfChild.get(groupPosition).size();
        }

        /**
         * Builds a text row 64 dp tall with 40 dp of left padding. Each value is converted to
         * pixels as dp times density plus 0.5, truncated; at density 1.5 the height is 96.5,
         * giving 96 px, and the padding is 60.5, giving 60 px.
         */
        public TextView getGenericView() {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (64 * getResources()
                            .getDisplayMetrics().density + 0.5f));
            TextView textView = new TextView(UpLoadResultActivity.this);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding((int) (40 * getResources().getDisplayMetrics().density + 0.5f), 0,
                    0, 0);
            return textView;
        }

        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call, so no listener or visibility from a recycled row
            // carries over.
            convertView = mInflater.inflate(R.layout.download_item, null);
            Holder childHolder = new Holder();
            childHolder.mImageView = (ImageView) convertView.findViewById(R.id.download_icon);
            childHolder.mTextView = (TextView) convertView.findViewById(R.id.download_title);
            childHolder.mButton = (Button) convertView.findViewById(R.id.stop);
            childHolder.mProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.download_progress);
            childHolder.mDetails = convertView.findViewById(R.id.details);

            final UploadTask task = (UploadTask) getChild(groupPosition, childPosition);
            // Every row shows the target device name and the total size, whatever its state.
            String deviceName = getString(R.string.upload_to) + task.getDeviceName();
            String size = Util.fileSizeMsg(task.getFileTotLength());
            ((TextView) childHolder.mDetails.findViewById(R.id.device)).setText(deviceName);
            ((TextView) childHolder.mDetails.findViewById(R.id.size)).setText(size);

            switch (groupPosition) {
                case UPLOAD_LIST:
                    // Progress uses byte counts; for example, a total of 5,000 with 2,500 done
                    // fills half the bar.
                    Util.setProgress(childHolder.mProgressBar, task.getProgress(),
                            task.getFileTotLength());
                    childHolder.mProgressBar.setVisibility(View.VISIBLE);
                    childHolder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_upload);
                    childHolder.mImageView.setVisibility(View.VISIBLE);
                    childHolder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Ignores further stop clicks until the next refresh clears isClick.
                            if (!isClick) {
                                isClick = true;
                                mUploadManager.removeOneTask(task);
                            }
                        }
                    });
                    break;

                case WAIT_LIST:
                    childHolder.mProgressBar.setVisibility(View.GONE);
                    childHolder.mImageView
                            .setBackgroundResource(android.R.drawable.stat_sys_upload_done);

                    childHolder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isClick) {
                                isClick = true;
                                mUploadManager.removeOneTask(task);
                            }
                        }
                    });
                    break;

                case COMPLETE_LIST:
                    childHolder.mProgressBar.setVisibility(View.GONE);
                    childHolder.mImageView
                            .setBackgroundResource(android.R.drawable.stat_sys_upload_done);
                    childHolder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removal here is not gated by isClick, so each click calls the
                            // manager.
                            mUploadManager.removeOneTask(task);
                        }
                    });
                    break;

                case FAILED_LIST:
                    childHolder.mProgressBar.setVisibility(View.GONE);
                    childHolder.mImageView
                            .setBackgroundResource(android.R.drawable.stat_sys_upload_done);
                    childHolder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mUploadManager.removeOneTask(task);
                        }
                    });
                    break;

                default:
                    break;
            }

            // strip the directory from the filename
            String fileName = task.getSrcFileName();
            // Strips the directory using the platform separator; for example, "/sdcard/DCIM/a.jpg"
            // becomes "a.jpg", and a name with no separator is shown whole.
            int index = fileName.lastIndexOf(System.getProperty("file.separator"));
            if (-1 != index) {
                childHolder.mTextView.setText(fileName.substring(index + 1));
            } else {
                childHolder.mTextView.setText(fileName);
            }
            convertView.setTag(childHolder);
            return convertView;
        }

        public Object getGroup(int groupPosition) {
            return mListGroup.get(groupPosition);
        }

        public int getGroupCount() {
            return mListGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Group headers are also inflated fresh each time, not reused.
            convertView = mInflater.inflate(R.layout.download_group, null);
            TextView tv = (TextView) convertView.findViewById(R.id.download_groupTitle);
            tv.setText(getGroup(groupPosition).toString());

            // Overwritten for each group header that is built, so it refers only to the most
            // recently inflated button.
            mGroupButton = (Button) convertView.findViewById(R.id.download_groupDelete);

            switch (groupPosition) {
                case UPLOAD_LIST:
                    // The delete-all button is made visible only when the group has tasks;
                    // otherwise it keeps the visibility set in the layout.
                    if (mRunningList.size() > 0) {
                        mGroupButton.setVisibility(View.VISIBLE);
                    }
                    mGroupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Bulk removal goes through the manager; the list changes only when
                            // the next refresh runs.
                            mUploadManager.removeUploadTask();
                        }
                    });
                    break;

                case WAIT_LIST:
                    if (mWaitList.size() > 0) {
                        mGroupButton.setVisibility(View.VISIBLE);
                    }
                    mGroupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mUploadManager.removeWaitingTask();
                        }
                    });
                    break;

                case COMPLETE_LIST:
                    if (mCompleteList.size() > 0) {
                        mGroupButton.setVisibility(View.VISIBLE);
                    }
                    mGroupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mUploadManager.removeCompleteTask();
                        }
                    });
                    break;

                case FAILED_LIST:
                    if (mFailedList.size() > 0) {
                        mGroupButton.setVisibility(View.VISIBLE);
                    }
                    mGroupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mUploadManager.removeFailedTask();
                        }
                    });
                    break;

                default:
                    break;
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * View references for one child row, attached to the row through setTag.
     */
    static class Holder {
        ImageView mImageView;

        TextView mTextView;

        ProgressBar mProgressBar;

        Button mButton;

        View mDetails;
    }

    /**
     * Matches on lowercased extensions, so "PHOTO.JPG" is treated as ".jpg". Images get their type
     * from FileUtil using the extension with its dot, video and audio get wildcard types, and any
     * other extension keeps the initial value. ".3gpp" falls under audio, because "x.3gpp" does
     * not end with ".3gp".
     */
    private String getMimeType(String filename) {
        String tmpFileName = filename.toLowerCase();
        String type = "";

        if (tmpFileName.endsWith(".jpg") || tmpFileName.endsWith(".png")
                || tmpFileName.endsWith(".bmp") || tmpFileName.endsWith(".gif")) {
            type = FileUtil.getImageType(tmpFileName.substring(tmpFileName.lastIndexOf(".")));
        } else if (tmpFileName.endsWith(".mp4") || tmpFileName.endsWith(".3gp")
                || tmpFileName.endsWith(".3g2") || tmpFileName.endsWith(".avi")
                || tmpFileName.endsWith(".wmv")) {
            type = "video/*";
        } else if (tmpFileName.endsWith(".mp3") || tmpFileName.endsWith(".3gpp")
                || tmpFileName.endsWith(".amr") || tmpFileName.endsWith(".wav")
                || tmpFileName.endsWith(".wma") || tmpFileName.endsWith(".ogg")) {
            type = "audio/*";
        }

        return type;
    }
}
