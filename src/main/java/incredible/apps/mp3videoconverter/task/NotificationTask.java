/*
 * Base for groundy tasks that mirror their work in one status-bar notification, identified by the
 * task's start id. showForegroundNotification creates the builder and manager, and it must run
 * with foreground true before any notification appears, because the other methods skip the
 * notification while either is null. setStatus and showProgress update that builder and also
 * forward a "_message" bundle through updateProgress whether or not a notification exists.
 * showResultNotification turns the entry into a dismissible success or failure with a tap target.
 * The volatile running flag, set by subclasses, gates progress updates and blocks the result state
 * until it is cleared.
 */
package incredible.apps.mp3videoconverter.task;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.telly.groundy.GroundyTask;

import incredible.apps.mp3videoconverter.MainActivity;
import incredible.apps.mp3videoconverter.R;

import java.io.File;

public abstract class NotificationTask extends GroundyTask {

    private Notification.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Written by the task thread and read by the handler's poller; volatile makes each write
     * visible across those threads.
     */
    protected volatile boolean running = false;

    /**
     * On Android O or later, creates the channel once, with default importance and no sound; on
     * older versions it returns the id unchanged. notificationManager must already be assigned
     * before this is called.
     */
    private String ensureChannel(String id, String name) {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (notificationManager.getNotificationChannel(id) == null)) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.setBypassDnd(false);
            notificationManager.createNotificationChannel(channel);
            id = channel.getId();
        }
        return id;
    }

    protected void showForegroundNotification(String title, boolean foreground) {

        // Only the first call with foreground true builds the notification; later calls change
        // nothing, so later titles arrive through setStatus.
        if (((builder == null) || (notificationManager == null)) && foreground) {
            notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                builder = new Notification.Builder(getContext());
            else
                builder = new Notification.Builder(getContext(), ensureChannel("channel_background", "Background Process"));

            if (title == null)
                title = "";

            builder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher));
            builder.setContentTitle(getContext().getApplicationContext()
                            .getString(R.string.notification_title, title))
                    .setContentText(getContext().getApplicationContext()
                            .getString(R.string.notification_in_queue))
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setSubText(getContext().getApplicationContext()
                        .getString(R.string.notification_in_queue));
            }
            // Indeterminate bar until showProgress receives a positive max.
            builder.setProgress(100, 0, true);
            builder.setWhen(System.currentTimeMillis());
            // Ongoing and not auto-cancelled while work is in progress; both flags are reversed in
            // showResultNotification.
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            // The start id is reused by every update, so each call replaces this task's single
            // notification instead of adding one.
            notificationManager.notify(getStartId(), builder.build());
        }
    }

    /**
     * Synchronized with showProgress so a poller update cannot interleave with the result update.
     * It applies only after running is cleared, so callers clear the flag first.
     */
    public synchronized void showResultNotification(File output, boolean success, Class<? extends Activity> resultActivityClass) {

        if ((builder != null) && (notificationManager != null) && (!running)) {
            String message = getContext().getApplicationContext()
                    .getString(success ? R.string.notification_success : R.string.notification_failed);
            builder.setContentText(message)
                    .setSmallIcon((success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error));
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // Zero max with determinate mode removes the progress bar.
            builder.setProgress(0, 0, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setSubText(message);
            }
            if (success) {
                // output is dereferenced only on success; onServiceDestroy passes null with
                // success false and so reaches only the failure branch.
                Intent intent = new Intent(getContext(), resultActivityClass);
                intent.putExtra("result_file", output.getAbsolutePath());
                intent.putExtra("DIRECT", true);
                // FLAG_ONE_SHOT lets the tap fire only once. The request code comes from the file,
                // so each result keeps its own intent; the failure branch uses 90.
                PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), output.getAbsolutePath().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);
            } else {
                Intent intent = new Intent(getContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 90, intent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);
            }
            builder.setWhen(System.currentTimeMillis());
            notificationManager.notify(getStartId(), builder.build());
        }
    }

    /**
     * Sends the status to listeners with progress -1, and updates the notification's title and
     * text only once it exists.
     */
    public void setStatus(String title, String status) {
        Bundle message = new Bundle();
        message.putString("_message", status);
        if ((builder != null) && (notificationManager != null)) {
            builder.setContentTitle(getContext().getApplicationContext()
                    .getString(R.string.notification_title, title));
            builder.setContentText(status);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setSubText(status);
            }
            notificationManager.notify(getStartId(), builder.build());
        }
        updateProgress(-1, message);
    }

    /**
     * Percent is progress * 100 / max, capped at 100; for example, max 5000 and progress 2500 give
     * 50, and 6000 gives 100. With max 0 or less, only the text is changed and the bar stays as it
     * was.
     */
    protected synchronized void showProgress(int max, int progress, String progressText) {
        Bundle message = new Bundle();
        message.putString("_message", progressText);
        if ((builder != null) && (notificationManager != null) && (running)) {
            if (max > 0) {
                int percent = (progress * 100 / max);
                if (percent > 100) percent = 100;
                builder.setContentText(percent + getContext().getApplicationContext()
                        .getString(R.string.notification_in_progress));
                builder.setProgress(max, progress, false);
            }
            builder.setContentInfo(progressText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setSubText(progressText);
            }

            builder.setAutoCancel(false);

            notificationManager.notify(getStartId(), builder.build());
        }
        // Listeners get the raw progress even when the notification is skipped.
        updateProgress(progress, message);
    }

    @Override
    public final void onServiceDestroy() {
        running = false;
        showResultNotification(null, false, MainActivity.class);
    }
}
