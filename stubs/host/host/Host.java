/*
 * Started services wait in Robolectric's queue until runServices or finishTasks is called, unlike
 * on a device, where the system delivers each start by itself. The running map is static and is
 * cleared in before, so every test begins with no service.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Android device around the app under Robolectric, as a JUnit rule
 * (@Rule public final Host host = new Host();): the user grants the storage permission, the media
 * database (MediaProvider) and its scanner (addVideo, addAudio), MediaPlayer's knowledge of a file's
 * duration (ffprobe), and the system's part in started services (runServices, finishTasks).
 */
public class Host extends ExternalResource {
    private static Application app;
    /** Running services by class name. */
    private static final Map<String, Started> running = new LinkedHashMap<>();

    private static class Started {
        ServiceController<? extends Service> controller;
        int startId;
    }

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        running.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = dataSource(source);
            File file = s == null ? null : new File(s.startsWith("file:") ? Uri.parse(s).getPath() : s);
            Long ms = file == null ? null : durationMs(file);
            return ms == null ? null : new ShadowMediaPlayer.MediaInfo(ms.intValue(), 0);
        });
    }

    /**
     * VideoApp.onCreate sets Picasso's process-wide singleton, which would make the next test's app throw;
     * FileProvider keeps the paths of the first test's storage folders, which the next test's files are not in.
     */
    @Override
    protected void after() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dataSource(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ffprobe's format duration in ms, or null when the file has none that it can read. */
    private static Long durationMs(File file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "format=duration", "-of",
                    "csv=p=0", file.getPath()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.waitFor() == 0 ? Math.round(Double.parseDouble(out) * 1000) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri addVideo(File file) {
        return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
    }

    public static Uri addAudio(File file) {
        return addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file);
    }

    /** What the media scanner records; the provider adds the folder's bucket, display name and title. */
    private static Uri addMedia(Uri table, File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        String name = file.getName();
        v.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        v.put(MediaStore.MediaColumns.DURATION, durationMs(file));
        return app.getContentResolver().insert(table, v);
    }

    /**
     * Does Android's part for the services the app started: delivers each start to its service (created
     * on its first start), lists running services to ActivityManager, and destroys those that stopped
     * themselves.
     */
    public static void runServices() {
        reap();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Started s = running.get(name);
            if (s == null) {
                s = new Started();
                try {
                    s.controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, s);
                publish();
                s.controller.create();
            }
            // Each start carries flags 0 and the next id, counting from 1 for each service; the
            // value onStartCommand returns is not acted on, so no restart follows as it can on a
            // device.
            s.controller.withIntent(intent).startCommand(0, ++s.startId);
            reap();
        }
    }

    /** Destroys services that stopped themselves for their latest start (or with no id). */
    private static void reap() {
        boolean changed = running.values().removeIf(s -> {
            ShadowService shadow = shadowOf(s.controller.get());
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (!shadow.isStoppedBySelf() || (id != 0 && id != s.startId)) {
                return false;
            }
            s.controller.destroy();
            return true;
        });
        if (changed) {
            publish();
        }
    }

    private static void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            info.started = true;
            infos.add(info);
        }
        // ActivityManager then reports just these services, in start order and all marked started,
        // where a device would list other processes' services too.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /**
     * Runs started services and the main looper, its clock following real time, until no service runs
     * and none is asked to start. False when that takes longer than timeoutMs.
     */
    public static boolean finishTasks(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            runServices();
            long now = System.currentTimeMillis();
            // The main looper's clock moves by the real time since the last pass, so delayed posts
            // run about when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (running.isEmpty() && shadowOf(app).peekNextStartedService() == null) {
                return true;
            }
            if (now > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
