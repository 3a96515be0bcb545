/*
 * Receives files sent from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE and adds their
 * paths to the shared-file map held in FileManager.gShareFileList. When the button is tapped,
 * shareFile checks each incoming uri on the UI thread through getShareFilePathList, which records
 * the outcome in addResult. A background thread then merges the accepted paths and their parent
 * directories into the map and saves it through XMLManager. The click handler reads addResult
 * right after shareFile returns to pick a toast, then finishes. A static handler ends the process
 * a few seconds later if GlobalVariables then reports no current activity.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.MimeTypeTable;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class GalleryShare extends Activity {
    /**
     * Result codes kept in addResult; onClick shows a different toast for each, and any other
     * value shows none.
     */
    public static final int ADD_RESULT_SUCCESS = 0;
    public static final int ADD_RESULT_FAILED = 1;
    public static final int ADD_RESULT_SOME_FAILED = 2;
    public static final int ADD_WRONG_PATH_FAILED = 3;
    public static final int ADD_WRONG_PATH_SOME_FAILED = 4;
    /**
     * Reset to ADD_RESULT_SUCCESS in onCreate and overwritten by getShareFilePathList; when
     * several failures occur the last one set wins, and when the intent carries no uri it stays at
     * success.
     */
    private int addResult = 0;
    /**
     * Same map object as FileManager.gShareFileList, so entries added here are seen there; keys
     * are paths, value 1 for a shared file and 0 for a parent directory added by setForebearState.
     * As a ConcurrentHashMap it can be written by the worker thread while other threads read it.
     */
    private ConcurrentHashMap<String, Integer> gShareFileList;

    private static final String DOWNLOAD_MIMETYPE = "mimetype";
    private static final int GET_MIMETYPE_FAIL = -1;
    /**
     * Milliseconds from the last MSG_DELAY_EXIT_APP until the exit check runs.
     */
    private static final int EXIT_DELAY_TIME = 5000;
    private static final int MSG_EXITE_APP = 1;
    private static final int MSG_DELAY_EXIT_APP = 2;
    /**
     * Static, so a pending exit check outlives this activity after finish; MSG_DELAY_EXIT_APP arms
     * the delayed check and MSG_EXITE_APP performs it.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EXITE_APP:
                    // A current activity recorded in GlobalVariables at the moment the timer fires
                    // keeps the process alive.
                    if (GlobalVariables.getgNowActivity() == null) {
                        Runtime.getRuntime().exit(0);
                    }

                    break;
                case MSG_DELAY_EXIT_APP:
                    // Dropping the pending check before sending a new one restarts the 5000 ms
                    // delay instead of stacking checks; requests at 0 s and 3 s give a single
                    // check at 8 s.
                    removeMessages(MSG_EXITE_APP);
                    sendEmptyMessageDelayed(MSG_EXITE_APP, EXIT_DELAY_TIME);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A new share arriving inside the delay cancels the pending exit check so the process is
        // not ended under it.
        mHandler.removeMessages(MSG_EXITE_APP);
        setContentView(R.layout.dialog_activity);
        addResult = 0;
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        Button btnShare = (Button) findViewById(R.id.btn_shared_file);
        btnShare.setOnClickListener(mOKContentListener);
        gShareFileList = FileManager.gShareFileList;

    }
    private View.OnClickListener mOKContentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // shareFile sets addResult synchronously before it starts its thread, so the switch
            // below can read it at once; the worker thread never changes addResult.
            shareFile();
            switch (addResult) {
                case GalleryShare.ADD_RESULT_SUCCESS:
                    Toast.makeText(GalleryShare.this, R.string.shared_success_toast_emotion,
                            Toast.LENGTH_SHORT).show();
                    break;
                case GalleryShare.ADD_RESULT_FAILED:
                    Toast.makeText(GalleryShare.this, R.string.shared_failed_toast_emotion, Toast.LENGTH_SHORT).show();
                    break;
                case GalleryShare.ADD_RESULT_SOME_FAILED:
                    Toast.makeText(GalleryShare.this, R.string.shared_some_failed_toast_emotion, Toast.LENGTH_SHORT).show();
                    break;
                case GalleryShare.ADD_WRONG_PATH_FAILED:
                    Toast.makeText(GalleryShare.this, R.string.shared_failed, Toast.LENGTH_SHORT).show();
                    break;
                case GalleryShare.ADD_WRONG_PATH_SOME_FAILED:
                    Toast.makeText(GalleryShare.this, R.string.shared_some_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

            // The activity closes at once, while the thread started by shareFile may still be
            // merging and saving after it is gone.
            finish();
        }

    };

    private void shareFile() {
        // readXML runs only when the map is empty and no activity is current, and always before
        // the merge and save below.
        if (gShareFileList.size() < 1 && GlobalVariables.getgNowActivity() == null) {
            XMLManager oXMLManager = new XMLManager();
            oXMLManager.readXML();
        }

        final ArrayList<String> mShareFilePathList = getShareFilePathList();
        // Only the all-wrong-path code skips the merge; every other code still starts the thread
        // with whatever paths were accepted, which may be none.
        if (addResult == GalleryShare.ADD_WRONG_PATH_FAILED) {
            if (GlobalVariables.getgNowActivity() == null) {
                // With no thread to wait for, the delayed exit is armed at once.
                mHandler.sendEmptyMessage(MSG_DELAY_EXIT_APP);
            }
        } else {
            Thread mThread = new Thread(new Runnable() {
                public void run() {
                    // Paths already in the map are skipped, so sharing a file again keeps its
                    // existing value and does not add its parent again.
                    for (String mShareFilePath : mShareFilePathList) {
                        if (!gShareFileList.containsKey(mShareFilePath)) {
                            gShareFileList.put(mShareFilePath, 1);
                            setForebearState(mShareFilePath);
                        }
                    }
                    XMLManager oXMLManager = new XMLManager();
                    // One save per share, after the whole list has been merged.
                    oXMLManager.saveShareFileList();
                    if (GlobalVariables.getgNowActivity() == null) {
                        // Armed only after saveShareFileList returns, so the exit timer cannot run
                        // while the save is in progress.
                        mHandler.sendEmptyMessage(MSG_DELAY_EXIT_APP);
                    }
                }
            });
            mThread.setName("GalleryShareFileThread");
            mThread.start();
        }

    }

    private static final String URI_PREFIX_CONTENT = "content";
    private static final String URI_PREFIX_FILE = "file";

    /**
     * check the file path: resolves the path of a U disk path, a content uri
     * or a file uri and checks that it lies in the SD card or the HW user data.
     *
     * @param uri The uri contains some path.
     * @return Returns true if the resolved path is in the SD card or the HW user data;
     *         Returns false otherwise.
     */
    private boolean checkoutFilePath(Uri uri) {
        boolean ret = false;
        if (null == uri) {
            return ret;
        }

        String filePath = "";
        String uriStyle = uri.getScheme();

        // A path under /mnt/usb is taken as is whatever the scheme, and is then held to the same
        // prefix test as the other paths.
        if ((uri.getPath() != null) && (uri.getPath().startsWith("/mnt/usb"))) {
            filePath = uri.getPath();
        } else if ((uriStyle != null) && (uriStyle.equals(URI_PREFIX_CONTENT))) {
            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = null;
            try {
                // The provider row's _data column gives the real path; getColumnIndexOrThrow
                // throws when that column is absent, and that or any other query failure rejects
                // the uri.
                cursor = contentResolver.query(uri, null, null, null, null);
                if (null != cursor) {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ((uriStyle != null) && (uriStyle.equals(URI_PREFIX_FILE))) {
            filePath = uri.getPath();
        }

        // getString can return null, hence the null test; the ".." test matters because the prefix
        // test alone would accept a path that starts under an allowed root and climbs out of it.
        if ((null != filePath) && !hasParentSegment(filePath)
                && (filePath.startsWith(MemoryManager.SDCard_PATH) ||
                (filePath.startsWith(MemoryManager.getHWUserData())))) {
            ret = true;
        }
        return ret;
    }

    /**
     * Splits on "/" and looks for an exact ".." segment: "/a/../b" yields "", "a", "..", "b" and
     * returns true, while "/a/..b" has no such segment and returns false.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether the file(file scheme) has been added to the media data base
     *
     * @param uri the file uri which is ready to be added
     * @return true success false fail
     */
   private boolean checkFileScanToDB(Uri uri) {
        String filePath = uri.getPath();
        File file = new File(filePath);
        Uri tableUri = null;
        // The style picks which media table to search; any style other than 1, 2 or 3 returns
        // false without a query.
        int mimeTypeStyle = FileUtil.getFileStyle(file);
        switch (mimeTypeStyle) {
            case 1: // audio
                tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2: // video
                tableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3: // picture
                tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                break;
        }

        if (null == tableUri) {
            return false;
        }

        String[] selectColumns = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE
        };
        // The path is bound as an argument to _data=?, so quotes or other characters in it cannot
        // change the query.
        String wherePattern = "_data=?";
        String[] filterValue = new String[]{filePath};

        Cursor mediaCursor = null;
        try {
            mediaCursor = getContentResolver().query(tableUri, selectColumns,
                    wherePattern, filterValue, null);
            // One matching row is enough; the selected columns are never read.
            if (null != mediaCursor && mediaCursor.moveToNext()) {
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mediaCursor != null) {
                try {
                    mediaCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * get the uri list according to the action
     *
     * @return Return the uri list.
     */
    private ArrayList<String> getShareFilePathList() {
        ArrayList<String> mShareFilePathList = new ArrayList<String>();

        Intent mIntent = getIntent();
        // A single uri under EXTRA_STREAM; failures on this branch use the whole-share codes.
        if (Intent.ACTION_SEND.equals(mIntent.getAction())) {
            Bundle extras = mIntent.getExtras();
            if ((extras != null) && extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                if (!checkoutFilePath(uri)) {
                    addResult = GalleryShare.ADD_WRONG_PATH_FAILED;
                } else {
                    String uriStyle = uri.getScheme();
                    if (uriStyle.equals("content")) {

                        ContentResolver contentResolver = getContentResolver();
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver.query(uri, null, null, null, null);

                            if (null != cursor) {
                                cursor.moveToFirst();
                                // getColumnIndex returns -1 for a missing column, which
                                // GET_MIMETYPE_FAIL matches; the "mimetype" column is then tried
                                // instead.
                                int mIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                                if (GET_MIMETYPE_FAIL == mIndex) {
                                    mIndex = cursor.getColumnIndex(DOWNLOAD_MIMETYPE);
                                }

                                String fileMimeType = cursor.getString(mIndex);

                                // Only MIME types that are keys of MimeTypeTable.mimeTable are
                                // accepted.
                                if (!(MimeTypeTable.mimeTable.containsKey(fileMimeType))) {
                                    addResult = GalleryShare.ADD_RESULT_FAILED;
                                } else {
                                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                                    // The path read here is checked as the validated one was:
                                    // the provider may answer this query with another path.
                                    if (checkoutFilePath(Uri.fromFile(new File(filePath)))) {
                                        mShareFilePathList.add(filePath);
                                    } else {
                                        addResult = GalleryShare.ADD_WRONG_PATH_FAILED;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in the query or column reads, including a missing
                            // _data column, is reported as a wrong path.
                            addResult = GalleryShare.ADD_WRONG_PATH_FAILED;
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else if (uriStyle.equals("file")) {
                        // A file uri is accepted only if the media database already holds a row
                        // for its path.
                        if (!checkFileScanToDB(uri)) {
                            addResult = GalleryShare.ADD_RESULT_FAILED;
                        } else {
                            mShareFilePathList.add(uri.getPath());
                        }
                    }
                }

            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(mIntent.getAction())) {
            Bundle extras = mIntent.getExtras();
            if ((extras != null) && extras.containsKey(Intent.EXTRA_STREAM)) {
                ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                if (mList != null) {

                    // Counts uris rejected for their path or for a missing media database row, so
                    // the test after the loop can tell whether every uri failed.
                    int iAddWrongPathSomeFailedCount = 0;
                    for (Parcelable pa : mList) {
                        Uri uri = (Uri) pa;
                        if (!checkoutFilePath(uri)) {
                            addResult = GalleryShare.ADD_WRONG_PATH_SOME_FAILED;
                            iAddWrongPathSomeFailedCount++;
                            continue;

                        }
                        String uriStyle = uri.getScheme();
                        if (uriStyle.equals("content")) {
                            ContentResolver contentResolver = getContentResolver();
                            Cursor cursor = null;
                            try {
                                cursor = contentResolver.query(uri, null, null, null, null);
                                if (null != cursor) {
                                    cursor.moveToFirst();
                                    int mIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                                    if (GET_MIMETYPE_FAIL == mIndex) {
                                        mIndex = cursor.getColumnIndex(DOWNLOAD_MIMETYPE);
                                    }

                                    String fileMimeType = cursor.getString(mIndex);

                                    if (!(MimeTypeTable.mimeTable.containsKey(fileMimeType))) {
                                        // An unsupported MIME type is not counted, and a later
                                        // wrong-path failure overwrites this code.
                                        addResult = GalleryShare.ADD_RESULT_SOME_FAILED;
                                    } else {
                                        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                                        if (checkoutFilePath(Uri.fromFile(new File(filePath)))) {
                                            mShareFilePathList.add(filePath);
                                        } else {
                                            addResult = GalleryShare.ADD_WRONG_PATH_SOME_FAILED;
                                            iAddWrongPathSomeFailedCount++;
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // An exception sets the wrong-path code but is not counted, so on
                                // its own it cannot turn the result into ADD_WRONG_PATH_FAILED.
                                addResult = GalleryShare.ADD_WRONG_PATH_SOME_FAILED;
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (uriStyle.equals("file")) {
                            if (!checkFileScanToDB(uri)) {
                                addResult = GalleryShare.ADD_WRONG_PATH_SOME_FAILED;
                                iAddWrongPathSomeFailedCount++;
                            } else {
                                mShareFilePathList.add(uri.getPath());
                            }

                        }
                    }
                    // With 3 uris all rejected the count is 3 and the result becomes
                    // ADD_WRONG_PATH_FAILED, which skips the worker thread; with 2 of 3 rejected
                    // it stays ADD_WRONG_PATH_SOME_FAILED and the accepted path is still shared.
                    // An empty list gives 0 equal to 0, but addResult is still success, so it
                    // stays success.
                    if ((iAddWrongPathSomeFailedCount == mList.size()) && (addResult == GalleryShare.ADD_WRONG_PATH_SOME_FAILED)) {
                        addResult = GalleryShare.ADD_WRONG_PATH_FAILED;
                    }
                }
            }
        }

        return mShareFilePathList;
    }

    /**
     * Marks the parent directory of a shared file, unless it is a storage root
     * or already listed.
     */
    private void setForebearState(String mFilePath) {
        // For "/x/y/a.jpg" the parent is "/x/y"; a bare file name has a null parent, and only the
        // direct parent is marked, never higher ancestors.
        File mFile = new File(mFilePath);
        String mFileParentPath = mFile.getParent();

        if (mFileParentPath != null && !mFileParentPath.equals(MemoryManager.getExternalStoragePath())
                && !mFileParentPath.equals(MemoryManager.getInternalStoragePath())
                && !gShareFileList.containsKey(mFileParentPath)) {
            // Value 0 sets a directory entry apart from shared files, which get 1.
            gShareFileList.put(mFileParentPath, 0);
        }
    }

}
