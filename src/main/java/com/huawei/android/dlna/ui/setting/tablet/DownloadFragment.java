/*
 * Shows every download task known to the shared DownloadManager in an expandable list with four
 * groups: downloading, waiting, done and failed or canceled. onCreateView first fills the
 * per-status lists through initialData, then attaches MyExpandableListAdapter, which reads
 * mListGroup and mListOfChild directly. Two seconds later the mUpdateListView runnable starts
 * re-sorting the tasks from a fresh snapshot, refreshing the adapter and re-posting itself until
 * onDestroy removes it. The group index doubles as the status, so the order of addInfo calls has
 * to match DOWNLOAD_LIST through FAILED_LIST. Row buttons and group delete icons cancel or remove
 * tasks through the manager.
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
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.downloader.DownloadStatus;
import com.huawei.android.dlna.downloader.DownloadTask;
import com.huawei.android.dlna.localfileshare.FileUtil;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadFragment extends Fragment {

    protected static final int UPDATE_ADAPTER = 0;

    /**
     * Carries the refresh loop: mUpdateListView re-posts itself here, and onDestroy removes it
     * from this handler.
     */
    private Handler mViewHandler = new Handler();

    /**
     * Set to false by the scroll listener while the list is not idle, so a refresh is postponed
     * and never rebuilds rows mid-scroll.
     */
    private boolean mCanUpdateListView = true;

    /**
     * Group indices, equal to the order in which addInfo is called, so group 0 holds mRunningList,
     * 1 mWaitList, 2 mCompleteList and 3 mFailedList.
     */
    private final static int DOWNLOAD_LIST = 0;

    private final static int WAIT_LIST = 1;

    private final static int COMPLETE_LIST = 2;

    private final static int FAILED_LIST = 3;

    ExpandableListAdapter mAdapter;

    DownloadManager mDownManager = DownloadManager.getInstance();

    /**
     * Parallel to mListGroup: entry i holds the child rows of group i. It keeps the four status
     * lists themselves, so clearing mCompleteList also empties group 2.
     */
    List<List<DownloadTask>> mListOfChild = new ArrayList<List<DownloadTask>>();

    /**
     * Allocated by initialData, which must run before mUpdateListView or the adapter touches it.
     */
    List<String> mListGroup;

    ArrayList<DownloadTask> mRunningList = new ArrayList<DownloadTask>();

    ArrayList<DownloadTask> mFailedList = new ArrayList<DownloadTask>();

    ArrayList<DownloadTask> mCompleteList = new ArrayList<DownloadTask>();

    ArrayList<DownloadTask> mWaitList = new ArrayList<DownloadTask>();

    /**
     * Periodic refresh that re-sorts all tasks by status and redraws the list.
     */
    private Runnable mUpdateListView = new Runnable() {
        @Override
        public void run() {
            // While the list scrolls, it checks again in one second without touching any data.
            if (!mCanUpdateListView) {
                mViewHandler.postDelayed(mUpdateListView, 1000L);
                return;
            } else {
                Iterator<DownloadTask> itFile;
                ArrayList<DownloadTask> allList;
                allList = mDownManager.getDownloadTaskList();

                // Walks a shallow copy, so later changes to the manager's own list cannot affect
                // this loop.
                itFile = ((ArrayList<DownloadTask>) allList.clone()).iterator();
                mRunningList.clear();
                mCompleteList.clear();
                mWaitList.clear();
                mFailedList.clear();

                while (itFile.hasNext()) {
                    DownloadTask task = itFile.next();
                    switch (task.getStatus()) {
                        case WAITING:
                            mWaitList.add(task);
                            break;
                        case DOWNLOADING:
                            mRunningList.add(task);
                            break;
                        case COMPLETE:
                            mCompleteList.add(task);
                            break;
                        case FAILED:
                        case CANCELED:
                            mFailedList.add(task);
                            break;
                        default:
                            break;
                    }
                }

                // Both parallel lists are emptied and refilled in the same group order, which
                // keeps index i in the group list and the child list paired.
                mListGroup.clear();
                mListOfChild.clear();
                addInfo(getString(R.string.Downloading), mRunningList);
                addInfo(getString(R.string.Downloadwait), mWaitList);
                addInfo(getString(R.string.Downloaddone), mCompleteList);
                addInfo(getString(R.string.download_error), mFailedList);
                ((MyExpandableListAdapter)mAdapter).notifyDataSetChanged();

                // Groups that became empty are collapsed. Groups that gain rows are not
                // re-expanded here; only onCreateView expands groups.
                int nGroupCount = mAdapter.getGroupCount();
                for (int i = 0; i < nGroupCount; i++) {
                    if ((mListOfChild.get(i).size()) == 0) {
                        mExpandableListView.collapseGroup(i);
                    }
                }

                // Schedules the next pass two seconds later, and the loop continues until
                // onDestroy removes the callback.
                mViewHandler.postDelayed(mUpdateListView, 2000L);

            }
        }
    };

    private ExpandableListView mExpandableListView;

    @Override
    public void onResume() {
        // Saves the stored dialog id, closes the dialog, then writes the id back, so the stored
        // value reads the same after the close.
        if(GlobalVariables.getWIFI_DIALOG_ID() > 0){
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

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The status lists and the four group names must exist before the adapter is created,
        // because it reads them immediately.
        initialData();
        mRootView = inflater.inflate(R.layout.setting_download_expandablelist, null);
        mExpandableListView = (ExpandableListView)mRootView.findViewById(android.R.id.list);
        mAdapter = new MyExpandableListAdapter(getActivity());

        mExpandableListView.setAdapter(mAdapter);

        // Expands only groups that already have tasks when the view is built.
        int nGroupCount = mAdapter.getGroupCount();
        mExpandableListView.setPadding(0, 0, 0, 0);
        for (int i = 0; i < nGroupCount; i++) {
            if ((mListOfChild.get(i).size()) > 0) {
                mExpandableListView.expandGroup(i);
            }
        }

        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle, such as touch scrolling or a fling, pauses the
                // refresh loop.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    mCanUpdateListView = true;
                }else{
                    mCanUpdateListView = false;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The task comes from the current child lists, so the positions match only what
                // the adapter last displayed.
                DownloadTask task = (DownloadTask)mAdapter.getChild(groupPosition, childPosition);
                // Only finished downloads open. The local file goes to an ACTION_VIEW intent typed
                // by its extension, and if no app can handle it the tap does nothing.
                if (task.getStatus() == DownloadStatus.COMPLETE) {
                    Uri fileUri = Uri.fromFile(new File(task.getTargetFileName()));
                    Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                    activityIntent.setDataAndType(fileUri, getMimeType(task.getTargetFileName()));
                    try {
                        startActivity(activityIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });

        // The first refresh runs two seconds after the view is created, and later ones follow at
        // the intervals set inside the runnable.
        mViewHandler.postDelayed(mUpdateListView, 2000);

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.download_result_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-re-posting refresh, so the runnable no longer touches the list or
        // fragment resources.
        mViewHandler.removeCallbacks(mUpdateListView);
    }

    /**
     * Sorts a snapshot of all tasks into the four status lists; FAILED and CANCELED both go to the
     * error group, other statuses are dropped. Clears the lists before refilling them.
     */
    public void initialData() {

        Iterator<DownloadTask> itFile;
        ArrayList<DownloadTask> allList;
        mListGroup = new ArrayList<String>();
        mListOfChild.clear();
        mRunningList.clear();
        mWaitList.clear();
        mCompleteList.clear();
        mFailedList.clear();

        allList = mDownManager.getDownloadTaskList();

        itFile = ((ArrayList<DownloadTask>) allList.clone()).iterator();

        while (itFile.hasNext()) {
            DownloadTask task = itFile.next();
            switch (task.getStatus()) {
                case WAITING:
                    mWaitList.add(task);
                    break;
                case DOWNLOADING:
                    mRunningList.add(task);
                    break;
                case COMPLETE:
                    mCompleteList.add(task);
                    break;
                case FAILED:
                case CANCELED:
                    mFailedList.add(task);
                    break;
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
     * Caches a child row's views. getChildView stores it as the row's tag and reads it back when
     * the row is recycled.
     */
    static class Holder {
        ImageView mImageView;

        TextView mTextView;

        Button mButton;

        ProgressBar mProgressBar;

        View mDetails;
    }

    /**
     * Reads the fragment's mListGroup and mListOfChild directly, so notifyDataSetChanged is enough
     * once those lists have changed.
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
         * Ids are positions, so they change when the lists are rebuilt, and hasStableIds reports
         * false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return mListOfChild.get(groupPosition).size();
        }

        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View rv = null;
            // Tablets get an inflated header with a delete icon, and other devices get a plain
            // text header without one.
            if (DlnaApplication.isTablet()) {
                rv = mInflater.inflate(R.layout.expandable_group, null);
                RelativeLayout group = (RelativeLayout)rv.findViewById(R.id.group);
                TextView groupNameText = (TextView)rv.findViewById(R.id.group_name_text);
                ImageView groupDeleteImageview = (ImageView)rv.findViewById(R.id.group_delete_imageview);

                float scale = getResources().getDisplayMetrics().density;
                // Converts 64 dp to pixels, rounding to nearest. For example, density 1.5 gives 64
                // × 1.5 + 0.5 = 96.5, which truncates to 96 px.
                int size = (int)(64 * scale + 0.5f);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);

                View.OnClickListener btnClick = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // groupPosition is captured as final, and the group order is fixed, so
                        // each icon acts on the list of its own group.
                        switch (groupPosition) {
                            case DOWNLOAD_LIST:
                                // Running and waiting tasks are only canceled through the manager.
                                // Their rows move to the failed group on a later refresh.
                                mDownManager.cancleGroupTask(mRunningList);
                                break;
                            case WAIT_LIST:
                                mDownManager.cancleGroupTask(mWaitList);
                                break;
                            case COMPLETE_LIST:
                                // Done and failed tasks are removed from the manager and from the
                                // local list, and notifyDataSetChanged makes the rows disappear at
                                // once instead of at the next refresh.
                                mDownManager.removeGroupTask(mCompleteList);
                                mCompleteList.clear();
                                notifyDataSetChanged();
                                break;
                            case FAILED_LIST:
                                mDownManager.removeGroupTask(mFailedList);
                                mFailedList.clear();
                                notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    }
                };
                groupDeleteImageview.setOnClickListener(btnClick);

                groupNameText.setText(getGroup(groupPosition).toString());
                group.setLayoutParams(lp);
            } else {
                // Non-tablet header: a code-built TextView with the same 64 dp height.
                TextView textView = getGenericView();
                rv = textView;
                textView.setTextSize(19);
                textView.setText(getGroup(groupPosition).toString());
            }

            return rv;
        }

        public TextView getGenericView() {
            float scale = getResources().getDisplayMetrics().density;
            int size = (int)(64 * scale + 0.5f);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);

            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The 40 dp left indent also rounds to pixels. For example, density 2.0 gives 80.5,
            // which becomes 80 px.
            textView.setPadding((int)(40 * scale + 0.5f), 0, 0, 0);
            return textView;
        }

        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

            Holder holder;

            // A new row inflates its views once into a Holder, and a recycled row reuses the
            // Holder found in its tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.download_item, null);
                holder.mImageView = (ImageView)convertView.findViewById(R.id.download_icon);
                holder.mTextView = (TextView)convertView.findViewById(R.id.download_title);
                holder.mButton = (Button)convertView.findViewById(R.id.stop);
                holder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.download_progress);
                holder.mDetails = convertView.findViewById(R.id.details);
            } else {
                holder = (Holder)convertView.getTag();
            }

            final DownloadTask task = (DownloadTask)getChild(groupPosition, childPosition);

            // The device and size text is set on every call, because a recycled row may still show
            // another task's values.
            String device = getString(R.string.result_from) + task.getDeviceName();
            String fileSize = Util.fileSizeMsg(task.getFileTotLength());
            ((TextView)holder.mDetails.findViewById(R.id.device)).setText(device);
            ((TextView)holder.mDetails.findViewById(R.id.size)).setText(fileSize);

            // The group decides how the row looks and what its button does. Only the downloading
            // group shows progress and the download icon.
            switch (groupPosition) {
                case DOWNLOAD_LIST:
                    Util.setProgress(holder.mProgressBar, task.getProgress(),
                            task.getFileTotLength());
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_download);
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels only this row's task. The refresh loop later moves it to the
                            // failed group.
                            task.cancel();
                        }
                    });
                    break;
                case WAIT_LIST:
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_download_done);
                    holder.mImageView.setVisibility(View.INVISIBLE);
                    holder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            task.cancel();
                        }
                    });
                    break;
                case COMPLETE_LIST:
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_download_done);
                    holder.mImageView.setVisibility(View.INVISIBLE);
                    holder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes this single finished task from the manager. The row goes
                            // away on the next refresh.
                            mDownManager.removeOneTask(task);
                        }
                    });
                    break;
                case FAILED_LIST:
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mImageView.setBackgroundResource(android.R.drawable.stat_sys_download_done);
                    holder.mImageView.setVisibility(View.INVISIBLE);
                    holder.mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDownManager.removeOneTask(task);
                        }
                    });
                    break;
                default:
                    break;
            }

            // Shows only the part after the last path separator. For example,
            // "/sdcard/Music/song.mp3" with "/" becomes "song.mp3", and a name with no separator
            // is shown whole.
            String taskName = task.getTaskName();
            String begin = System.getProperty("file.separator");
            int index = taskName.lastIndexOf(begin);
            if (-1 != index) {
                holder.mTextView.setText(taskName.substring(index + 1));
            } else {
                holder.mTextView.setText(taskName);
            }
            // The tag is set on every call, covering both new and recycled rows.
            convertView.setTag(holder);

            return convertView;
        }

        public Object getGroup(int groupPosition) {
            return mListGroup.get(groupPosition);
        }

        public int getGroupCount() {
            return mListGroup.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Appends a group name and its child list together, keeping the two parallel lists the same
     * length.
     */
    public void addInfo(String mgroup, ArrayList<DownloadTask> childlist) {
        mListGroup.add(mgroup);
        mListOfChild.add(childlist);
    }

    private String getMimeType(String filename) {
        // Matching is done in lowercase, so "Photo.JPG" is treated like ".jpg".
        String tmpFileName = filename.toLowerCase();
        if (tmpFileName.endsWith(".jpg") || tmpFileName.endsWith(".png") || tmpFileName.endsWith(".bmp")
            || tmpFileName.endsWith(".gif")) {
            // Passes the extension with its dot to FileUtil, so "photo.png" gives ".png".
            String lastString = tmpFileName.substring(tmpFileName.lastIndexOf("."));
            return FileUtil.getImageType(lastString);
        } else if (tmpFileName.endsWith(".mp4") || tmpFileName.endsWith(".3gp") || tmpFileName.endsWith(".3g2")
            || tmpFileName.endsWith(".avi") || tmpFileName.endsWith(".wmv")) {
            // Each branch compares whole suffixes. "clip.3gpp" does not end with ".3gp", so it
            // falls through to the audio branch below.
            return "video/*";
        } else if (tmpFileName.endsWith(".mp3") || tmpFileName.endsWith(".3gpp") || tmpFileName.endsWith(".m4a")
            || tmpFileName.endsWith(".amr") || tmpFileName.endsWith(".wav") || tmpFileName.endsWith(".wma")
            || tmpFileName.endsWith(".ogg")) {
            return "audio/*";
        } else {
            return "";
        }
    }
}
