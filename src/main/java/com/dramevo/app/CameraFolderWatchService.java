package com.dramevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Foreground service that scans a document tree every 8 s and uploads photos that appeared after
 * the first scan. One worker thread does all scanning, uploading and key bookkeeping.
 */
public class CameraFolderWatchService extends Service {

    private static final String TAG = "CameraFolderWatchService";
    private static final String CHANNEL_ID = "dramevo_camera_folder_watch";
    private static final int NOTIF_ID = 4822;
    // Preferences name — folderUri/serverUrl/eventId/... are read from here.
    static final String PREFS = "dramevo_camera_folder_watch_prefs";
    // Delay between the end of one scan-and-upload pass and the start of the next.
    private static final long POLL_INTERVAL_MS = 8000;
    /**
     * After 5 retryable failures in a row the notification shows a warning. Any success resets the
     * count to 0.
     */
    private static final int FAILURE_WARNING_THRESHOLD = 5;

    /**
     * Keys of files uploaded in this run. A key is added before its upload and removed again on
     * any failure, so the file is retried on the next pass.
     */
    private final Set<String> uploadedKeys = new HashSet<>();
    private int uploadedCount = 0;
    private int consecutiveFailures = 0;
    private volatile boolean stopped = false;
    /**
     * Keys of files present at the first scan. These are never uploaded.
     */
    private final Set<String> baselineKeys = new HashSet<>();
    private boolean baselineReady = false;
    // Set by uploadPhoto() when the server rejects an upload for a reason that no amount of
    // retrying will fix (login expired, event gone, etc.) — read by the caller right after
    // uploadPhoto() returns false, and reset at the start of each upload. Null means "a plain
    // retryable failure" (e.g. the network dropped mid-upload), which should NOT stop the watch.
    private volatile String lastFatal = null;

    private HandlerThread workerThread;
    private Handler pollHandler;
    private Runnable pollRunnable;

    /** The prefs this watcher reads and writes; GalleryWatchService watches from its own. */
    String prefsName() {
        return PREFS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent may be null on a sticky restart; all configuration comes from prefs below.
        startForeground(NOTIF_ID, buildNotification("Watching camera folder for new photos…"));

        // A repeat start command tears down the old worker first, so only one poll loop ever runs.
        if (workerThread != null) {
            if (pollHandler != null && pollRunnable != null) pollHandler.removeCallbacks(pollRunnable);
            workerThread.quitSafely();
            workerThread = null;
            pollHandler = null;
        }
        // Cleared so that a stop flag left by an earlier timeout or fatal stop does not end the
        // new loop at once.
        stopped = false;

        SharedPreferences prefs = getSharedPreferences(prefsName(), MODE_PRIVATE);
        final String serverUrl = prefs.getString("serverUrl", null);
        final String eventId = prefs.getString("eventId", null);
        final String sessionCookie = prefs.getString("sessionCookie", null);
        final String folderUriStr = prefs.getString("folderUri", null);
        final boolean deleteAfterUpload = prefs.getBoolean("deleteAfterUpload", false);

        // All four values are required. If any is missing, the service stops without a sticky
        // restart.
        if (serverUrl == null || eventId == null || sessionCookie == null || folderUriStr == null) {
            Log.w(TAG, "Missing config — stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        Uri folderUri = Uri.parse(folderUriStr);
        final DocumentFile folder = DocumentFile.fromTreeUri(this, folderUri);
        if (folder == null || !folder.exists()) {
            Log.w(TAG, "Camera folder no longer accessible — stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        workerThread = new HandlerThread("CameraFolderWatchWorker");
        workerThread.start();
        pollHandler = new Handler(workerThread.getLooper());
        final Handler handler = pollHandler;
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                scanAndUpload(folder, serverUrl, eventId, sessionCookie, deleteAfterUpload);
                // The next pass is posted only after this one finishes, so passes never overlap.
                // The 8 s delay runs from the end of each pass. A pass that a repeat start has
                // replaced posts nothing more.
                if (pollHandler == handler) handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        pollHandler.post(pollRunnable);

        return START_STICKY;
    }

    // Recursive collector: photos are often a level or two below the chosen folder (e.g. in
    // DCIM subfolders). Depth is kept small so only the camera's own photo area is scanned.
    private void collect(DocumentFile dir, java.util.List<DocumentFile> out, int depth) {
        // listFiles() can throw if the camera or card is disconnected while a scan is in progress.
        DocumentFile[] children;
        try {
            children = dir.listFiles();
        } catch (Exception e) {
            Log.w(TAG, "Camera disconnected mid-scan: " + e.getMessage());
            return;
        }
        for (DocumentFile f : children) {
            // Lets a stop request abort a long scan between entries.
            if (stopped || f == null) return;
            if (f.isDirectory()) {
                // Called with depth 2, this covers the chosen folder and two levels of subfolders
                // below it.
                if (depth > 0) collect(f, out, depth - 1);
                continue;
            }
            String name = f.getName();
            if (name == null) continue;
            // Case-insensitive match on the extension, so "IMG_1.JPG" and "a.Cr3" are both
            // collected.
            if (!name.matches("(?i).*\\.(jpe?g|png|heic|cr2|cr3|arw|nef|orf|raf)$")) continue;
            out.add(f);
        }
    }

    // Synchronized: a pass still running on a replaced worker finishes before the new one starts.
    private synchronized void scanAndUpload(DocumentFile folder, String serverUrl, String eventId, String sessionCookie,
                               boolean deleteAfterUpload) {
        java.util.List<DocumentFile> files = new java.util.ArrayList<>();
        collect(folder, files, 2);

        // The first pass only records what is already there and uploads nothing.
        if (!baselineReady) {
            for (DocumentFile f : files) baselineKeys.add(keyOf(f));
            baselineReady = true;
            updateNotification("Watching for new photos (" + files.size() + " already on the card are left alone)");
            return;
        }

        for (DocumentFile file : files) {
            if (stopped) return;
            String name = file.getName();
            if (name == null) continue;

            String key = keyOf(file);
            if (baselineKeys.contains(key) || uploadedKeys.contains(key)) continue;
            uploadedKeys.add(key);

            boolean ok = uploadPhoto(serverUrl, eventId, sessionCookie, file.getUri(), name);
            if (ok) {
                uploadedCount++;
                consecutiveFailures = 0;
                getSharedPreferences(prefsName(), MODE_PRIVATE).edit().putInt("consecutiveFailures", 0).apply();
                updateNotification("Auto-uploaded " + uploadedCount + " photo(s) from camera");
                // Only ever delete after the server has confirmed receipt — uploadPhoto()
                // returning true is that confirmation.
                if (deleteAfterUpload) {
                    try {
                        boolean deleted = file.delete();
                        if (!deleted) Log.w(TAG, "Delete failed for " + name);
                    } catch (Exception e) {
                        Log.w(TAG, "Delete error for " + name, e);
                    }
                }
            } else {
                if (lastFatal != null) {
                    // Retrying can't fix this (bad login, deleted event, oversized payload)
                    // — stop the whole watch, and drop this file from uploadedKeys so it can
                    // be retried once the watch is started again.
                    uploadedKeys.remove(key);
                    // Clearing "enabled" inside stopWithMessage() also keeps the boot receiver
                    // from restarting the watch.
                    stopWithMessage(lastFatal);
                    return;
                }
                uploadedKeys.remove(key); // let a transient network failure retry on the next poll
                consecutiveFailures++;
                getSharedPreferences(prefsName(), MODE_PRIVATE).edit().putInt("consecutiveFailures", consecutiveFailures).apply();
                // Only failures that leave lastFatal null reach this point, for example a 500
                // response or an exception.
                if (consecutiveFailures >= FAILURE_WARNING_THRESHOLD) {
                    updateNotification("⚠ Upload failing — check laptop/server WiFi (server not reachable)");
                }
            }
        }
    }

    private String keyOf(DocumentFile f) {
        // For example "a.jpg", 100 bytes, modified at 5 gives "a.jpg:100:5". A file with the same
        // name but a new size or time counts as a new photo.
        return f.getName() + ":" + f.length() + ":" + f.lastModified();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called when the system's foreground-service time limit is reached.
        Log.w(TAG, "Foreground service time limit reached (unexpected for connectedDevice) — stopping cleanly");
        // Unlike stopWithMessage(), this leaves "enabled" set, so the boot receiver will still try
        // to restart the watch.
        stopped = true;
        if (pollHandler != null && pollRunnable != null) pollHandler.removeCallbacks(pollRunnable);
        updateNotification("⏸ Android paused camera-folder upload — TAP HERE to resume");
        // Passing false keeps the last notification visible, so the user can tap it to resume.
        stopForeground(false);
        stopSelf();
    }

    private void stopWithMessage(String message) {
        stopped = true;
        getSharedPreferences(prefsName(), MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        updateNotification(message);
        if (pollHandler != null && pollRunnable != null) pollHandler.removeCallbacks(pollRunnable);
        stopForeground(false);
        stopSelf();
    }

    private boolean uploadPhoto(String serverUrl, String eventId, String sessionCookie, Uri fileUri, String filename) {
        HttpURLConnection conn = null;
        try {
            String boundary = "----DrameVoBoundary" + System.currentTimeMillis();
            // Trailing slashes on serverUrl are stripped, so the path is joined with exactly one
            // "/".
            URL url = new URL(serverUrl.replaceAll("/+$", "") + "/api/mobile-otg/upload");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Cookie", sessionCookie);
            lastFatal = null;

            // Chunked mode: no Content-Length has to be declared up front.
            conn.setChunkedStreamingMode(64 * 1024);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()))) {
                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"event_id\"\r\n\r\n");
                out.writeBytes(eventId + "\r\n");

                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"photos\"; filename=\"" + filename + "\"\r\n");
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                try (InputStream in = getContentResolver().openInputStream(fileUri)) {
                    // A null stream leaves lastFatal null, so the file is retried on the next
                    // pass.
                    if (in == null) return false;
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                }
                out.writeBytes("\r\n--" + boundary + "--\r\n");
                out.flush();
            }

            // Only 401, 403, 404 and 413 set lastFatal. Every other non-200 code is retried.
            int code = conn.getResponseCode();
            if (code == 200) {
                String respBody = readBody(conn);
                // A 200 alone isn't trusted; the body must explicitly confirm the upload.
                boolean confirmed = respBody.contains("\"safe_to_delete\": true")
                        || respBody.contains("\"safe_to_delete\":true")
                        || respBody.contains("\"ok\": true")
                        || respBody.contains("\"ok\":true");
                if (!confirmed) {
                    Log.w(TAG, "Server did not accept " + filename + ": " + respBody);
                    return false;
                }
                Log.i(TAG, "Uploaded " + filename);
                return true;
            }
            if (code == 401 || code == 403) lastFatal = "Login expired — open DrameVo and start auto-upload again";
            else if (code == 404) lastFatal = "Event not found — it may have been stopped or deleted";
            else if (code == 413) lastFatal = "A photo is too large for the server to accept";
            Log.w(TAG, "Upload failed (" + code + ") for " + filename);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Upload error for " + filename, e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private String readBody(HttpURLConnection conn) {
        try (InputStream in = conn.getInputStream()) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n, total = 0;
            // The limit is checked before each read, so at most 65535 + 4096 = 69631 bytes are
            // kept.
            while ((n = in.read(chunk)) != -1 && total < 65536) { buf.write(chunk, 0, n); total += n; }
            return buf.toString("UTF-8");
        } catch (Exception e) {
            // On a read failure the empty body fails the confirmation check, so the upload counts
            // as retryable.
            return "";
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Camera Folder Auto-Upload", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shows when DrameVo is watching the connected camera's folder for new photos");
            NotificationManager mgr = getSystemService(NotificationManager.class);
            if (mgr != null) mgr.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("DrameVo Camera Auto-Upload Active")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) mgr.notify(NOTIF_ID, buildNotification(text));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the flag makes any scan or upload loop still in progress return early.
        stopped = true;
        if (pollHandler != null && pollRunnable != null) pollHandler.removeCallbacks(pollRunnable);
        if (workerThread != null) workerThread.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
