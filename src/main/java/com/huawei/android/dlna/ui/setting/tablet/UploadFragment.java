/*
 * Shows the upload tasks held by a shared manager singleton in an expandable list with four fixed
 * groups: running, waiting, complete, and failed or canceled. initialData takes a snapshot of the
 * manager's list and sorts the tasks into four lists, and addInfo pairs each group title with its
 * list in mListGroup and mListOfChild, whose indices must match the UPLOAD_LIST to FAILED_LIST
 * constants. The nested adapter reads those parallel lists, and its row and group buttons cancel
 * or remove tasks through the manager. A Runnable on mViewHandler re-sorts the tasks every two
 * seconds, waiting one second at a time while the list scrolls, and onDestroy removes it.
 */
package com.huawei.android.dlna.ui.setting.tablet;

import android.app.Fragment;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.localfileshare.FileUtil;
import com.huawei.android.dlna.uploader.UploadStatus;
import com.huawei.android.dlna.uploader.UploadTask;
import com.huawei.android.dlna.uploader.UploadTaskManager;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends Fragment {

    private View mRootView;

    /**
     * Caches a child row's subviews in the row's tag, so a recycled row is rebound without
     * searching the view tree again.
     */
    static class Holder {
        ImageView mImageView;

        TextView mTextView;

        Button mButton;

        ProgressBar mProgressBar;

        View mDetails;
    }

    /**
     * Reads the fragment's mListGroup and mListOfChild directly; a group position equals the
     * matching index constant only because addInfo is called in the order running, waiting,
     * complete, failed.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;

        public MyExpandableListAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public Object getChild(final int groupPosition, final int childPosition) {
            return mListOfChild.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are plain positions, so the same id can refer to a different task after a refresh.
         */
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(final int groupPosition) {
            return mListOfChild.get(groupPosition).size();
        }

        /**
         * Builds the group header used on non-tablet devices. Sizes are converted from dp with
         * +0.5f rounding: at density 1.5 the height is 64 * 1.5 + 0.5 = 96.5, stored as 96 px, and
         * the left padding is 40 * 1.5 + 0.5 = 60.5, stored as 60 px.
         */
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, (int) (64 * getResources()
                            .getDisplayMetrics().density + 0.5f));
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding((int) (40 * getResources().getDisplayMetrics().density + 0.5f),
                    0, 0, 0);
            return textView;
        }

        /**
         * Reuses convertView through its Holder when one is given, binds the device and size text,
         * then lets the group position choose the icon, progress bar and button action.
         */
        public View getChildView(final int groupPosition, final int childPosition,
                final boolean isLastChild, View convertView, final ViewGroup parent) {
            Holder mHolder;

            if (convertView == null) {
                mHolder = new Holder();
                convertView = mInflater.inflate(R.layout.download_item, null);
                mHolder.mImageView = (ImageView) convertView.findViewById(R.id.download_icon);
                mHolder.mTextView = (TextView) convertView.findViewById(R.id.download_title);
                mHolder.mButton = (Button) convertView.findViewById(R.id.stop);
                mHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
                mHolder.mDetails = convertView.findViewById(R.id.details);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            // The cast holds because the child lists only ever receive UploadTask objects from the
            // manager.
            final UploadTask task = (UploadTask) getChild(groupPosition, childPosition);

            String device = getString(R.string.upload_to) + task.getDeviceName();
            String fileSize = Util.fileSizeMsg(task.getFileTotLength());
            ((TextView) mHolder.mDetails.findViewById(R.id.device)).setText(device);
            ((TextView) mHolder.mDetails.findViewById(R.id.size)).setText(fileSize);

            // The button listener is set again on every bind, because a recycled row still carries
            // the listener of whichever task it showed before.
            switch (groupPosition) {
                // Only running rows show progress; the stop button cancels the task, and the next
                // refresh moves it to the group that matches its new status.
                case UPLOAD_LIST:
                    Util.setProgress(mHolder.mProgressBar, task.getProgress(),
                            task.getFileTotLength());
                    mHolder.mProgressBar.setVisibility(View.VISIBLE);

                    mHolder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_upload);
                    mHolder.mImageView.setVisibility(View.VISIBLE);

                    mHolder.mButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            task.cancel();
                        }
                    });
                    break;
                // INVISIBLE hides the icon but keeps its space, so titles stay aligned with those
                // of running rows.
                case WAIT_LIST:
                    mHolder.mProgressBar.setVisibility(View.GONE);
                    mHolder.mImageView
                            .setBackgroundResource(android.R.drawable.stat_sys_upload_done);
                    mHolder.mImageView.setVisibility(View.INVISIBLE);

                    mHolder.mButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            task.cancel();
                        }
                    });
                    break;

                // Finished rows are removed from the manager rather than cancelled; the row
                // disappears when the next refresh rebuilds the lists.
                case COMPLETE_LIST:
                    mHolder.mProgressBar.setVisibility(View.GONE);
                    mHolder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_upload_done);
                    mHolder.mImageView.setVisibility(View.INVISIBLE);

                    mHolder.mButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            mUploadManager.removeOneTask(task);
                        }
                    });
                    break;
                case FAILED_LIST:
                    mHolder.mProgressBar.setVisibility(View.GONE);
                    mHolder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_upload_done);
                    mHolder.mImageView.setVisibility(View.INVISIBLE);

                    mHolder.mButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            mUploadManager.removeOneTask(task);
                        }
                    });
                    break;
                default:
                    break;
            }
            // Only the part after the last separator is shown: with "/" as separator,
            // "/sdcard/a/b.jpg" becomes "b.jpg", and a name with no separator is shown whole.
            String taskName = task.getSrcFileName();
            int index = taskName.lastIndexOf(System.getProperty("file.separator"));
            if (-1 != index) {
                mHolder.mTextView.setText(taskName.substring(index + 1));
            } else {
                mHolder.mTextView.setText(taskName);
            }

            return convertView;
        }

        public Object getGroup(final int groupPosition) {
            return mListGroup.get(groupPosition);
        }

        public int getGroupCount() {
            return mListGroup.size();
        }

        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        /**
         * Returning true lets the fragment's child-click listener receive taps on every row.
         */
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {

            return true;
        }

        /**
         * Ids are plain positions, which change when the lists are rebuilt, so they are not stable.
         */
        public boolean hasStableIds() {
            return false;
        }

        /**
         * convertView is ignored, so a new group view is built on every call. Tablets get an
         * inflated header with a delete icon; other devices get the plain TextView from
         * getGenericView.
         */
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                final View convertView, final ViewGroup parent) {
            View result = null;
            if (DlnaApplication.isTablet()) {
                result = mInflater.inflate(R.layout.expandable_group, null);

                RelativeLayout mGroup = (RelativeLayout) result.findViewById(R.id.group);
                TextView mGroupName = (TextView) result.findViewById(R.id.group_name_text);
                ImageView mDelete = (ImageView) result.findViewById(R.id.group_delete_imageview);

                mGroup.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, (int) (64 * getResources()
                                .getDisplayMetrics().density + 0.5f)));

                // The delete icon acts on the whole group. Running and waiting tasks are cancelled
                // and re-sorted by the next refresh, while finished tasks are removed and their
                // list cleared at once.
                mDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        switch (groupPosition) {
                        case UPLOAD_LIST:
                            mUploadManager.cancelGroupTask(mRunningList);
                            break;
                        case WAIT_LIST:
                            mUploadManager.cancelGroupTask(mWaitList);
                            break;
                        case COMPLETE_LIST:
                            mUploadManager.removeGroupTask(mCompleteList);
                            // Clearing the list also empties the matching entry of mListOfChild,
                            // which refers to this same list object, so the notify shows the group
                            // empty at once.
                            mCompleteList.clear();
                            MyExpandableListAdapter.this.notifyDataSetChanged();
                            break;
                        case FAILED_LIST:
                            mUploadManager.removeGroupTask(mFailedList);
                            mFailedList.clear();
                            MyExpandableListAdapter.this.notifyDataSetChanged();
                            break;
                        default:
                            break;
                        }

                    }
                });

                mGroupName.setText(getGroup(groupPosition).toString());
            } else {
                result = getGenericView();
                ((TextView) result).setTextSize(19);
                ((TextView) result).setText(getGroup(groupPosition).toString());
            }

            return result;
        }
    }

    /**
     * Always holds a MyExpandableListAdapter, which lets the refresh Runnable cast it to call
     * notifyDataSetChanged.
     */
    ExpandableListAdapter mAdapter;

    private ExpandableListView mExpandableListView;

    /**
     * False while the list is scrolling, so the refresh never swaps data under a moving list.
     */
    private boolean mCanUpdateListView = true;

    UploadTaskManager mUploadManager = UploadTaskManager.getInstance();
    
    /**
     * Holds the four status lists themselves, not copies, so clearing and refilling them changes
     * what the adapter shows.
     */
    List<List<UploadTask>> mListOfChild = new ArrayList<List<UploadTask>>();

    /**
     * Created in initialData, so it is null until onCreateView has run.
     */
    List<String> mListGroup;

    ArrayList<UploadTask> mRunningList = new ArrayList<UploadTask>();

    ArrayList<UploadTask> mFailedList = new ArrayList<UploadTask>();

    ArrayList<UploadTask> mCompleteList = new ArrayList<UploadTask>();

    ArrayList<UploadTask> mWaitList = new ArrayList<UploadTask>();

    /**
     * Group positions used by the adapter's switches; they must follow the order of the addInfo
     * calls.
     */
    private static final int UPLOAD_LIST = 0;

    private static final int WAIT_LIST = 1;

    private static final int COMPLETE_LIST = 2;

    private static final int FAILED_LIST = 3;

    protected static final int UPDATE_ADAPTER = 0;

    private Handler mViewHandler = new Handler();

    /**
     * Reposts itself: after one second while scrolling, and after two seconds following each
     * refresh, so exactly one pending post stays queued until onDestroy removes it.
     */
    private Runnable mUpdateListView = new Runnable() {
        @Override
        public void run() {
            if (!mCanUpdateListView) {
                mViewHandler.postDelayed(mUpdateListView, 1000);
            } else {
                ArrayList<UploadTask> allList = mUploadManager.getUploadTaskList();
                // The sorting loop iterates a shallow copy, so changes to the manager's own list
                // during the loop do not affect the iteration.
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
                        // Failed and canceled tasks share the last group.
                        case FAILED:
                        case CANCELED:
                            mFailedList.add(task);
                        default:
                            break;
                    }
                }
                // Titles and child lists are rebuilt in the same order as in initialData, keeping
                // each group's index equal to its constant.
                mListGroup.clear();
                mListOfChild.clear();
                addInfo(getString(R.string.uploading_emotion), mRunningList);
                addInfo(getString(R.string.Downloadwait), mWaitList);
                addInfo(getString(R.string.Downloaddone), mCompleteList);
                addInfo(getString(R.string.download_error), mFailedList);
                ((MyExpandableListAdapter) mAdapter).notifyDataSetChanged();
                // Empty groups are collapsed here, but non-empty ones are never re-expanded by the
                // refresh; only onCreateView expands groups.
                int nGroupCount = mAdapter.getGroupCount();
                int iFor = 0;
                for (iFor = 0; iFor < nGroupCount; iFor++) {
                    if (mListOfChild.get(iFor).size() == 0) {
                        mExpandableListView.collapseGroup(iFor);
                    }
                }
                mViewHandler.postDelayed(mUpdateListView, 2000);
            }
        }
    };

    @Override
    public void onResume() {
        // The dialog id is read before the dialog is closed and written back afterwards, so
        // GlobalVariables holds the same id after the call whatever closeWifiStateDialog does to
        // it.
        if (GlobalVariables.getWIFI_DIALOG_ID() > 0) {
            int wifiDialogId = GlobalVariables.getWIFI_DIALOG_ID();
            Util.closeWifiStateDialog();
            GlobalVariables.setWIFI_DIALOG_ID(wifiDialogId);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Must run before the adapter is created, because the adapter and the expand loop below
        // read mListGroup and mListOfChild.
        initialData();
        mRootView = inflater.inflate(R.layout.setting_upload_expandablelist, null);
        mExpandableListView = (ExpandableListView) mRootView
                .findViewById(android.R.id.list);
        this.mAdapter = new MyExpandableListAdapter(getActivity());
        mExpandableListView.setAdapter(mAdapter);
        int nGroupCount = mAdapter.getGroupCount();
        mExpandableListView.setPadding(0, 0, 0, 0);
        // Only groups that have tasks when the view is created start expanded.
        for (int iFor = 0; iFor < nGroupCount; iFor++) {
            if (mListOfChild.get(iFor).size() > 0) {
                mExpandableListView.expandGroup(iFor);
            }
        }

        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Only the idle state re-enables refreshing; both touch scrolling and flinging
                // block it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mCanUpdateListView = true;
                } else {
                    mCanUpdateListView = false;
                }

            }

            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
                // Tapping a completed upload opens its source file with ACTION_VIEW; rows in other
                // states do nothing, and returning false leaves the click unconsumed.
                UploadTask task = (UploadTask) mAdapter.getChild(groupPosition, childPosition);
                if (task.getStatus() == UploadStatus.COMPLETE) {
                    Uri MediaUri = Uri.fromFile(new File(task.getSrcFileName()));
                    Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                    // getMimeType returns an empty type for extensions it does not know.
                    activityIntent.setDataAndType(MediaUri, getMimeType(task.getSrcFileName()));
                    try {
                        // If no installed app can open the file, the exception is caught and
                        // nothing happens.
                        startActivity(activityIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return false;

            }
        });

        // The first refresh runs two seconds after the view is created.
        mViewHandler.postDelayed(mUpdateListView, 2000);
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.upload_result_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this removal, the self-posting Runnable would keep running after the fragment is
        // gone.
        mViewHandler.removeCallbacks(mUpdateListView);
    }

    /**
     * Creates mListGroup and fills the four status lists from a snapshot of the manager's tasks;
     * the lists are cleared first, so a second call adds no duplicates.
     */
    public void initialData() {
        // mListGroup gets a new list on each call, while mListOfChild and the four status lists
        // are reused and only cleared.
        mListGroup = new ArrayList<String>();
        mListOfChild.clear();
        mRunningList.clear();
        mWaitList.clear();
        mCompleteList.clear();
        mFailedList.clear();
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
     * Appends one group; the order of the calls sets each group's position in the adapter.
     */
    public void addInfo(final String mgroup, final ArrayList<UploadTask> childlist) {

        mListGroup.add(mgroup);
        mListOfChild.add(childlist);

    }

    /**
     * Matches the lowercased name against fixed extension lists. Image types are looked up through
     * FileUtil using the extension with its dot, e.g. "Photo.JPG" gives ".jpg"; video and audio
     * get wildcard types, and anything else gets an empty string.
     */
    private String getMimeType(final String filename) {
        String tmpFileName = filename.toLowerCase();
        if (tmpFileName.endsWith(".jpg") || tmpFileName.endsWith(".png")
                || tmpFileName.endsWith(".bmp") || tmpFileName.endsWith(".gif")) {
            return FileUtil.getImageType(tmpFileName.substring(tmpFileName.lastIndexOf(".")));
        } else if (tmpFileName.endsWith(".mp4") || tmpFileName.endsWith(".3gp")
                || tmpFileName.endsWith(".3g2") || tmpFileName.endsWith(".avi")
                || tmpFileName.endsWith(".wmv")) {
            return "video/*";
        } else if (tmpFileName.endsWith(".mp3") || tmpFileName.endsWith(".3gpp")
                || tmpFileName.endsWith(".amr") || tmpFileName.endsWith(".wav")
                || tmpFileName.endsWith(".wma") || tmpFileName.endsWith(".ogg")) {
            return "audio/*";
        }
        return "";
    }
}
