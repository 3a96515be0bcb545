package com.huawei.android.dlna.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.huawei.android.dlna.Host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of DownloadManager that the download job and the download list rest on: one task at a
 * time, the next waiting one started when a task ends, cancel, and removal by index, task and name.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    /**
     * Set by manager(); expected target paths are built from it.
     */
    private File mFolder;

    @Test
    public void queueRunsOneTaskAtATime() throws Exception {
        DownloadManager manager = manager();
        StalledSource source = new StalledSource();
        // The title "a/b" with audio/mpeg is expected to become the target a_b.mp3 in the folder.
        manager.addDownloadItem(null, item("a/b", source.url(), "audio/mpeg"));
        manager.addDownloadItem(null, item("song", fileUrl("song.mp3", 3000), "audio/mpeg"));
        manager.addDownloadItem(null, item("photo.png", fileUrl("photo.png", 2000), "image/png"));
        DownloadTask running = manager.getDownloadTaskList().get(0);
        assertEquals(new File(mFolder, "a_b.mp3").getPath(), running.getTargetFileName());
        // Progress above zero means the first 1000 bytes arrived, so the task is running mid-body.
        assertTrue(Host.waitFor(5000, () -> running.getProgress() > 0));
        // Both later tasks must still be waiting while the first one runs.
        assertEquals(DownloadStatus.WAITING, manager.getDownloadTaskList().get(1).getStatus());
        assertEquals(DownloadStatus.WAITING, manager.getDownloadTaskList().get(2).getStatus());

        // The server goes away in the middle: the task fails, leaves no partial file, and the
        // waiting tasks run one after the other.
        source.close();
        // Waiting for nothing running and the last task COMPLETE also covers the middle task,
        // which runs before it.
        assertTrue(Host.waitFor(5000, () -> manager.getRunningTaskCount() == 0
                && manager.getDownloadTaskList().get(2).getStatus() == DownloadStatus.COMPLETE));
        assertEquals(DownloadStatus.FAILED, running.getStatus());
        // The partial file of the failed task must be gone.
        assertTrue(!new File(running.getTargetFileName()).exists());
        assertEquals(DownloadStatus.COMPLETE, manager.getDownloadTaskList().get(1).getStatus());
        // The sizes match the file sources written by fileUrl, 3000 and 2000 bytes.
        assertEquals(3000, new File(mFolder, "song.mp3").length());
        assertEquals(2000, new File(mFolder, "photo.png").length());
    }

    @Test
    public void cancelledOrRemovedRunningTaskStartsTheNext() throws Exception {
        DownloadManager manager = manager();
        StalledSource source = new StalledSource();
        manager.addDownloadItem(null, item("first", source.url(), "video/mp4"));
        manager.addDownloadItem(null, item("second", fileUrl("second.mp4", 100), "video/mp4"));
        DownloadTask first = manager.getDownloadTaskList().get(0);
        DownloadTask second = manager.getDownloadTaskList().get(1);
        assertTrue(Host.waitFor(5000, () -> first.getProgress() > 0));

        // Removed by index while running, the task leaves the list at once.
        manager.removeOneTask(0);
        assertEquals(Collections.singletonList(second), manager.getDownloadTaskList());
        source.close();
        assertTrue(Host.waitFor(5000, () -> manager.getRunningTaskCount() == 0
                && second.getStatus() == DownloadStatus.COMPLETE));
        // Though already out of the list, the first task still ends FAILED with no file once its
        // source closes.
        assertEquals(DownloadStatus.FAILED, first.getStatus());
        assertTrue(!new File(first.getTargetFileName()).exists());

        // The list is now second, third, fourth, so index 1 is this stalled task and index 2 the
        // one after it.
        StalledSource third = new StalledSource();
        manager.addDownloadItem(null, item("third", third.url(), "video/mp4"));
        manager.addDownloadItem(null, item("fourth", fileUrl("fourth.mp4", 100), "video/mp4"));
        DownloadTask running = manager.getDownloadTaskList().get(1);
        assertTrue(Host.waitFor(5000, () -> running.getProgress() > 0));
        // the tablet list's stop
        running.cancel();
        // Closing the source after cancel lets the cancelled task's read end.
        third.close();
        // The fourth task completes after the cancelled one ends.
        assertTrue(Host.waitFor(5000, () -> manager.getDownloadTaskList().get(2).getStatus()
                == DownloadStatus.COMPLETE));
        assertEquals(DownloadStatus.FAILED, running.getStatus());
    }

    @Test
    public void removeByTaskAndByName() throws Exception {
        DownloadManager manager = manager();
        StalledSource source = new StalledSource();
        manager.addDownloadItem(null, item("run", source.url(), "image/jpeg"));
        manager.addDownloadItem(null, item("wait", fileUrl("wait.jpg", 10), "image/jpeg"));
        manager.addDownloadItem(null, item("named", fileUrl("named.jpg", 10), "image/jpeg"));
        DownloadTask run = manager.getDownloadTaskList().get(0);
        DownloadTask wait = manager.getDownloadTaskList().get(1);
        assertTrue(Host.waitFor(5000, () -> run.getProgress() > 0));

        // By task (the phone list's stop), a waiting or running one stays as FAILED and a waiting
        // one never starts; by name, a task leaves the list.
        manager.removeOneTask(wait);
        // Removed by task, a waiting task stays in the list, marked FAILED.
        assertEquals(DownloadStatus.FAILED, wait.getStatus());
        // Removal by name uses the target path; the task leaves the list.
        manager.removeOneTask(new File(mFolder, "named.jpg").getPath());
        manager.removeOneTask(run);
        assertEquals(DownloadStatus.FAILED, run.getStatus());
        // Only the two tasks removed by task remain, in their original order.
        assertEquals(Arrays.asList(run, wait), manager.getDownloadTaskList());
        source.close();
        // The stalled task stops running only once its source closes.
        assertTrue(Host.waitFor(5000, () -> manager.getRunningTaskCount() == 0));
        assertEquals(DownloadStatus.FAILED, run.getStatus());
        assertEquals(DownloadStatus.FAILED, wait.getStatus());
        // Removing a task that has already failed takes it out of the list.
        manager.removeOneTask(run);
        manager.removeOneTask(wait);
        assertTrue(manager.getDownloadTaskList().isEmpty());
    }

    /**
     * Each test gets a new manager, not the singleton, so tests share no queue.
     */
    private DownloadManager manager() {
        mFolder = new File(Environment.getExternalStorageDirectory(), "DLNA/download");
        DownloadManager manager = new DownloadManager();
        manager.setTargetFilePath(mFolder.getPath());
        return manager;
    }

    private static ItemNode item(String title, String url, String mime) {
        ItemNode item = new ItemNode();
        item.setTitle(title);
        // For audio/mpeg this builds the protocol info "http-get:*:audio/mpeg:*".
        item.setResource(url, "http-get:*:" + mime + ":*", null);
        return item;
    }

    /** A cached file of the given size, as a file:// source. */
    private static String fileUrl(String name, int size) throws Exception {
        // Zero-filled, so only the length matters to the assertions.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return "file://" + file.getPath();
    }

    /**
     * An HTTP source on 127.0.0.1 that sends its headers and the first part of the body, then
     * holds the connection until it is closed: a server that goes away in the middle.
     */
    private static class StalledSource {
        private final ServerSocket mServer;
        private final CountDownLatch mGone = new CountDownLatch(1);

        StalledSource() throws Exception {
            // Port 0 asks for any free port and backlog 1 allows one pending connection; both are
            // bound to loopback. url() reads the chosen port.
            mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> {
                // Only one connection is accepted; a second request to this source gets no answer.
                try (Socket socket = mServer.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers. A closed
                    // connection gives null here, and the resulting exception ends the thread
                    // quietly.
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    // Declares 100000 bytes but sends 1000, so the client cannot finish the body.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    out.write(new byte[1000]);
                    out.flush();
                    // Holds the connection open until close() counts down.
                    mGone.await();
                } catch (Exception e) {
                }
            }).start();
        }

        String url() {
            return "http://127.0.0.1:" + mServer.getLocalPort() + "/item";
        }

        void close() throws Exception {
            // Releasing the latch lets the thread close its socket through try-with-resources;
            // closing the server socket stops it accepting.
            mGone.countDown();
            mServer.close();
        }
    }
}
