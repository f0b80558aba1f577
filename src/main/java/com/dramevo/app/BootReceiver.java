/*
 * On device boot, restarts the camera folder watcher and, below API 35, the gallery watcher, but
 * only those whose saved preferences mark them as enabled. Each start goes through tryStart, which
 * reports failure instead of throwing. If any wanted watcher did not start, one high-priority
 * notification asks the user to open the main activity and resume.
 */
package com.dramevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "DrameVoBootReceiver";
    private static final String CHANNEL_ID = "dramevo_resume_prompt";
    private static final int NOTIF_ID = 4823;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        boolean cameraWanted = wasEnabled(context, CameraFolderWatchService.PREFS);
        // Short-circuit: tryStart runs only for an enabled watcher, so a disabled one is neither
        // started nor counted as failed.
        boolean cameraOk = cameraWanted && tryStart(context, CameraFolderWatchService.class);

        // The gallery watcher is only restarted below API 35.
        boolean galleryWanted = wasEnabled(context, GalleryWatchService.GALLERY_PREFS);
        boolean galleryOk = galleryWanted && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                && tryStart(context, GalleryWatchService.class);

        // Example: camera enabled and started, gallery enabled on API 35; the gallery clause is
        // true, so the prompt is posted.
        if ((galleryWanted && !galleryOk) || (cameraWanted && !cameraOk)) {
            notifyResumeNeeded(context);
        }
    }

    /**
     * A missing file, a missing key or any exception all read as not enabled.
     * CameraFolderWatchService clears this flag when it stops on a fatal upload error, so such a
     * watcher is not restarted here.
     */
    private boolean wasEnabled(Context context, String prefsName) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            return prefs.getBoolean("enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True means only that the start call did not throw. It does not confirm the service kept
     * running; the camera service stops itself when its config is missing.
     */
    private boolean tryStart(Context context, Class<?> serviceClass) {
        try {
            Intent serviceIntent = new Intent(context, serviceClass);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Could not restart " + serviceClass.getSimpleName() + " after boot", e);
            return false;
        }
    }

    /**
     * Any failure here is logged and swallowed, so boot handling never throws.
     */
    private void notifyResumeNeeded(Context context) {
        try {
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "Auto-Upload Needs Attention", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Shown when auto-upload stopped and needs you to reopen DrameVo");
                mgr.createNotificationChannel(channel);
            }

            Intent tapIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context.
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle("Auto-upload stopped — your phone restarted")
                    .setContentText("TAP HERE to open DrameVo and start it again")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();

            // The fixed id differs from the camera watcher's 4822. Repeated boots replace this one
            // notification instead of stacking new ones.
            mgr.notify(NOTIF_ID, notification);
        } catch (Exception e) {
            Log.w(TAG, "Could not post resume notification", e);
        }
    }
}
