package com.huawei.android.dlna;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.FileObserver;
import android.view.Window;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part beside Host: what Android does for the app and Robolectric's own stand-ins do
 * not, registered for the start and every test in robolectric.properties.
 */
public final class HostShadows {

    private HostShadows() {
    }

    /**
     * Android's FileObserver reports CLOSE_WRITE when a file written in a watched folder is
     * closed. Robolectric's stand-in reports only what Java's watch service sees, which has no
     * close event; here a MODIFY of a regular file stands for it (the app debounces what follows).
     */
    @Implements(FileObserver.class)
    public static class FileObservers {
        @RealObject
        private FileObserver mReal;
        private WatchService mWatch;

        @Implementation
        protected synchronized void startWatching() {
            if (mWatch != null) {
                return;
            }
            try {
                mWatch = FileSystems.getDefault().newWatchService();
                for (File file : ReflectionHelpers.<List<File>>getField(mReal, "mFiles")) {
                    file.toPath().register(mWatch, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
                }
            } catch (IOException e) {
                return;
            }
            WatchService watch = mWatch;
            int mask = ReflectionHelpers.getField(mReal, "mMask");
            Thread thread = new Thread(() -> deliver(watch, mask), "FileObserver");
            thread.setDaemon(true);
            thread.start();
        }

        private void deliver(WatchService watch, int mask) {
            try {
                while (true) {
                    WatchKey key = watch.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (!(event.context() instanceof Path)) {
                            continue;
                        }
                        Path name = (Path) event.context();
                        int code = event.kind() == ENTRY_CREATE ? FileObserver.CREATE
                                : event.kind() == ENTRY_DELETE ? FileObserver.DELETE
                                : Files.isRegularFile(((Path) key.watchable()).resolve(name))
                                ? FileObserver.CLOSE_WRITE : FileObserver.MODIFY;
                        if ((code & mask) != 0) {
                            mReal.onEvent(code, name.toString());
                        }
                    }
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException e) {
                // stopped
            }
        }

        @Implementation
        protected synchronized void stopWatching() {
            if (mWatch != null) {
                try {
                    mWatch.close();
                } catch (IOException e) {
                    // already closed
                }
                mWatch = null;
            }
        }
    }

    /**
     * Android's tab host runs an intent tab's activity, as a child of the tab activity, when the
     * tab first becomes current; Robolectric's stand-ins for TabHost and TabActivity run none. So
     * the platform's own TabHost, TabSpec, ActivityGroup and TabActivity run, and the local
     * activity manager starts the tab's activity here.
     */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @RealObject
        private LocalActivityManager mReal;
        private final Map<String, Window> mStarted = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            if (!mStarted.containsKey(id)) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, intent);
                Activity parent = ReflectionHelpers.getField(mReal, "mParent");
                ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
                child.get().getWindow().setContainer(parent.getWindow());
                mStarted.put(id, child.create().start().postCreate(null).resume().get().getWindow());
            }
            return mStarted.get(id);
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }
}
