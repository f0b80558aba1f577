package com.dramevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;

import com.dramevo.stubs.EventServer;
import com.dramevo.stubs.FolderDocumentsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The watch through the real services, with the stand-in provider over a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class CameraFolderWatchServiceTest {
    private static final String AUTHORITY = "com.dramevo.test.documents";
    private static final String COOKIE = "session=abc";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File card;
    private File received;
    private EventServer server;
    private CameraFolderWatchService service;

    @Before
    public void setUp() throws IOException {
        card = tmp.newFolder("card");
        received = tmp.newFolder("received");
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        server = new EventServer(0, COOKIE, "ev1", received.toPath());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        if (service != null) service.onDestroy();
    }

    private SharedPreferences prefs(String name, String cookie, File folder) {
        SharedPreferences prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit()
                .putString("serverUrl", "http://127.0.0.1:" + server.port() + "/")
                .putString("eventId", "ev1")
                .putString("folderUri", DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath()).toString())
                .putBoolean("deleteAfterUpload", true)
                .putBoolean("enabled", true);
        if (cookie != null) edit.putString("sessionCookie", cookie);
        edit.commit();
        return prefs;
    }

    /** Starts the watcher as Android does and lets its first pass, the baseline, finish. */
    private <T extends CameraFolderWatchService> T start(Class<T> watcher) {
        T started = Robolectric.buildService(watcher).create().startCommand(0, 1).get();
        service = started;
        idleWorker(Duration.ZERO);
        return started;
    }

    /** Runs the next pass, 8 s of the worker's clock after the last. */
    private void nextPass() {
        idleWorker(Duration.ofSeconds(8));
    }

    private void idleWorker(Duration time) {
        HandlerThread worker = ReflectionHelpers.getField(service, "workerThread");
        shadowOf(worker.getLooper()).idleFor(time);
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4822);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static File photo(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void uploadsOnlyPhotosNewSinceFirstPassAndDeletesThemOnceConfirmed() throws IOException {
        File old = photo(card, "OLD.jpg", "old");
        prefs(CameraFolderWatchService.PREFS, COOKIE, card);
        start(CameraFolderWatchService.class);
        assertTrue(notificationText().contains("1 already on the card"));

        File nested = photo(card, "DCIM/100CANON/IMG_1.jpg", "first photo");
        File upper = photo(card, "IMG_2.CR3", "second photo");
        File tooDeep = photo(card, "DCIM/100CANON/x/IMG_3.jpg", "too deep");
        File notes = photo(card, "notes.txt", "not a photo");
        nextPass();

        assertEquals(2, received.list().length);
        assertArrayEquals("first photo".getBytes(), Files.readAllBytes(new File(received, "IMG_1.jpg").toPath()));
        assertArrayEquals("second photo".getBytes(), Files.readAllBytes(new File(received, "IMG_2.CR3").toPath()));
        assertEquals("Auto-uploaded 2 photo(s) from camera", notificationText());
        assertFalse(nested.exists());
        assertFalse(upper.exists());
        assertTrue(old.exists() && tooDeep.exists() && notes.exists());
    }

    @Test
    public void refusedLoginStopsTheWatchAndClearsEnabled() throws IOException {
        SharedPreferences prefs = prefs(CameraFolderWatchService.PREFS, "session=expired", card);
        start(CameraFolderWatchService.class);
        File photo = photo(card, "IMG_1.jpg", "photo");
        nextPass();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(notificationText().startsWith("Login expired"));
        assertTrue(photo.exists());
    }

    @Test
    public void unreachableServerIsRetriedAndCountedUntilItAnswers() throws IOException {
        SharedPreferences prefs = prefs(CameraFolderWatchService.PREFS, COOKIE, card);
        start(CameraFolderWatchService.class);
        int port = server.port();
        server.stop();
        photo(card, "IMG_1.jpg", "photo");
        for (int pass = 1; pass <= 5; pass++) {
            nextPass();
            assertEquals(pass, prefs.getInt("consecutiveFailures", 0));
            assertEquals(pass == 5, notificationText().startsWith("⚠ Upload failing"));
        }
        assertTrue(prefs.getBoolean("enabled", false));

        server = new EventServer(port, COOKIE, "ev1", received.toPath());
        server.start();
        nextPass();
        assertTrue(new File(received, "IMG_1.jpg").exists());
        assertEquals(0, prefs.getInt("consecutiveFailures", -1));
    }

    @Test
    public void missingSettingOrUnreachableFolderStopsAtOnce() {
        prefs(CameraFolderWatchService.PREFS, null, card);
        service = Robolectric.buildService(CameraFolderWatchService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        prefs(CameraFolderWatchService.PREFS, COOKIE, new File(card, "unplugged"));
        service = Robolectric.buildService(CameraFolderWatchService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPassRunningAtARepeatStartDoesNotPostItselfOntoTheNewLoop() {
        prefs(CameraFolderWatchService.PREFS, COOKIE, card);
        start(CameraFolderWatchService.class);
        Runnable oldPass = ReflectionHelpers.getField(service, "pollRunnable");
        service.onStartCommand(null, 0, 2);
        oldPass.run(); // the old pass ends after the repeat start
        Handler newLoop = ReflectionHelpers.getField(service, "pollHandler");
        assertFalse(newLoop.hasCallbacks(oldPass));
    }

    @Test
    public void timeoutStopsButKeepsEnabled() {
        SharedPreferences prefs = prefs(CameraFolderWatchService.PREFS, COOKIE, card);
        start(CameraFolderWatchService.class);
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(prefs.getBoolean("enabled", false));
        assertTrue(notificationText().contains("TAP HERE to resume"));
    }

    @Test
    public void galleryWatchUploadsFromItsOwnPrefsAndStopsOnlyItself() throws IOException {
        SharedPreferences camera = prefs(CameraFolderWatchService.PREFS, COOKIE, card);
        File gallery = tmp.newFolder("DCIM");
        SharedPreferences prefs = prefs(GalleryWatchService.GALLERY_PREFS, COOKIE, gallery);
        start(GalleryWatchService.class);
        photo(gallery, "Camera/PXL_1.jpg", "gallery photo");
        nextPass();
        assertTrue(new File(received, "PXL_1.jpg").exists());

        // Started again with a refused cookie, the gallery watch stops and clears only its own flag.
        prefs.edit().putString("sessionCookie", "session=expired").commit();
        photo(gallery, "Camera/PXL_2.jpg", "refused photo");
        service.onStartCommand(null, 0, 2);
        idleWorker(Duration.ZERO);
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(camera.getBoolean("enabled", false));
    }
}
