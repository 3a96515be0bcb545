package com.huawei.android.dlna.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Environment;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of UploadTaskManager that the upload job and the upload list rest on: one task at a
 * time, the next waiting one started when a task ends, cancel, and removal by index, task and name.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    @Test
    public void queueRunsOneTaskAtATime() throws Exception {
        // A manager made with the constructor rather than getInstance(), so the list holds only
        // the tasks added below.
        UploadTaskManager manager = new UploadTaskManager();
        StalledServer first = new StalledServer();
        StalledServer second = new StalledServer();
        // This server is closed before any upload reaches it, so the third task's connection is
        // refused as soon as that task starts.
        StalledServer gone = new StalledServer();
        gone.close();
        // With nothing running, the first task added goes ONGOING right away; the next two queue
        // as WAITING, as the assertion below shows.
        manager.addUploadTask(first.device(), file("a.jpg"));
        manager.addUploadTask(second.device(), file("b.jpg"));
        manager.addUploadTask(gone.device(), file("c.jpg"));
        // A copy, so the indices 0 to 2 keep naming the same tasks even if the manager changes its
        // own list.
        List<UploadTask> tasks = new ArrayList<UploadTask>(manager.getUploadTaskList());
        assertEquals(Arrays.asList(UploadStatus.ONGOING, UploadStatus.WAITING,
                UploadStatus.WAITING), statuses(tasks));

        // Each end, failed as well, starts the next waiting task; the last one tells how many
        // did not get through.
        first.close();
        // Closing first's socket drops the connection it held open, so task 0 fails and task 1 is
        // started in its place.
        assertTrue(Host.waitFor(5000, () -> tasks.get(1).getStatus() == UploadStatus.ONGOING));
        assertEquals(Arrays.asList(UploadStatus.FAILED, UploadStatus.ONGOING,
                UploadStatus.WAITING), statuses(tasks));
        second.close();
        // When second closes, task 1 fails and task 2 starts against the closed port and fails at
        // once, which leaves nothing running.
        assertTrue(Host.waitFor(5000, () -> tasks.get(2).getStatus() == UploadStatus.FAILED
                && manager.getRunningTaskCount() == 0));
        // All three tasks failed (a.jpg, b.jpg and c.jpg), so the toast's count is 3.
        assertEquals(String.format(RuntimeEnvironment.getApplication()
                .getString(R.string.file_upload_fail_emotion), 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrRemovedRunningTaskStartsTheNext() throws Exception {
        UploadTaskManager manager = new UploadTaskManager();
        StalledServer first = new StalledServer();
        StalledServer second = new StalledServer();
        manager.addUploadTask(first.device(), file("a.jpg"));
        manager.addUploadTask(second.device(), file("b.jpg"));
        UploadTask removed = manager.getUploadTaskList().get(0);
        UploadTask next = manager.getUploadTaskList().get(1);

        // Removing the running task by index cancels it and drops it from the list, but next stays
        // WAITING: the old upload still holds first's connection and has not ended yet.
        manager.removeOneTask(0);
        assertEquals(UploadStatus.CANCELED, removed.getStatus());
        assertEquals(Collections.singletonList(next), manager.getUploadTaskList());
        assertEquals(UploadStatus.WAITING, next.getStatus());
        first.close();
        // Only when first's connection drops does the removed task end, and next is started.
        assertTrue(Host.waitFor(5000, () -> next.getStatus() == UploadStatus.ONGOING));

        // Cancelling marks the task CANCELED at once, while its upload is still blocked on second.
        next.cancel();
        assertEquals(UploadStatus.CANCELED, next.getStatus());
        second.close();
        assertTrue(Host.waitFor(5000, () -> manager.getRunningTaskCount() == 0));
        // When the blocked upload finally fails, the status stays CANCELED and is not turned into
        // FAILED, and no file is counted as failed.
        assertEquals(UploadStatus.CANCELED, next.getStatus());
        assertEquals(0, next.getFailedUploadFileCount());
        // removeFailedTask also takes out the CANCELED task, since the list ends up empty.
        manager.removeFailedTask();
        assertTrue(manager.getUploadTaskList().isEmpty());
    }

    @Test
    public void removeByTaskAndByName() throws Exception {
        UploadTaskManager manager = new UploadTaskManager();
        StalledServer server = new StalledServer();
        // All three tasks share one server, so run holds its only live connection and the other
        // two wait behind it.
        manager.addUploadTask(server.device(), file("run.jpg"));
        manager.addUploadTask(server.device(), file("wait.jpg"));
        manager.addUploadTask(server.device(), file("named.jpg"));
        UploadTask run = manager.getUploadTaskList().get(0);
        UploadTask wait = manager.getUploadTaskList().get(1);

        // Running and waiting tasks stay in the list as FAILED; the waiting one never starts.
        manager.removeOneTask(wait);
        // Removal by name: file() writes the same 100 bytes again and returns the same path as the
        // third task's, and that task leaves the list entirely.
        manager.removeOneTask(file("named.jpg"));
        manager.removeOneTask(run);
        // Removing the waiting task and the running task by object keeps both in place, each
        // marked FAILED.
        assertEquals(Arrays.asList(run, wait), manager.getUploadTaskList());
        assertEquals(Arrays.asList(UploadStatus.FAILED, UploadStatus.FAILED),
                statuses(manager.getUploadTaskList()));
        server.close();
        assertTrue(Host.waitFor(5000, () -> manager.getRunningTaskCount() == 0));
        // After the server closes, wait is still FAILED: it was never started even though the
        // queue emptied.
        assertEquals(UploadStatus.FAILED, wait.getStatus());
        // Removing a task that is already FAILED does take it out of the list.
        manager.removeOneTask(wait);
        assertEquals(Collections.singletonList(run), manager.getUploadTaskList());
    }

    private static List<UploadStatus> statuses(List<UploadTask> tasks) {
        List<UploadStatus> statuses = new ArrayList<UploadStatus>();
        for (UploadTask task : tasks) {
            statuses.add(task.getStatus());
        }
        return statuses;
    }

    /** A small local file to upload; its path names the task. */
    private static String file(String name) throws Exception {
        // 100 zero bytes in the external storage root; only the returned path reaches the manager.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), new byte[100]);
        return file.getPath();
    }

    /**
     * A media server on 127.0.0.1 (the app's own description and ContentDirectory) whose HTTP
     * takes requests and answers none until it is closed: a server that goes away.
     */
    private static class StalledServer {
        private final ServerSocket mServer;

        StalledServer() throws Exception {
            // Port 0 lets the system pick a free port, which device() reads back; backlog 10;
            // bound to loopback only.
            mServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            // Accepts every connection and keeps it without reading or writing, so a client waits
            // for an answer that never comes; close() makes accept throw, which ends the loop.
            new Thread(() -> {
                List<Socket> held = new ArrayList<Socket>();
                try {
                    while (true) {
                        held.add(mServer.accept());
                    }
                } catch (Exception e) {
                }
                // Closing the held sockets once accept fails is what ends a client's wait with an
                // error.
                for (Socket socket : held) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }).start();
        }

        /**
         * Builds the Device from the app's raw description, then points its location at this
         * socket's port so that the uploader's HTTP requests land here.
         */
        Device device() throws Exception {
            Resources res = RuntimeEnvironment.getApplication().getResources();
            Device device = new Device(res.openRawResource(R.raw.server_description));
            device.setLocation("http://127.0.0.1:" + mServer.getLocalPort() + "/description.xml");
            // The ContentDirectory SCPD is loaded from a resource instead of being fetched from
            // the stalled socket.
            device.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
                    .loadSCPD(res.openRawResource(R.raw.server_contentdirectory_scpd));
            return device;
        }

        void close() throws Exception {
            // Ends the accept thread, which then drops every held connection.
            mServer.close();
        }
    }
}
