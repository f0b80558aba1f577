package com.dramevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;

    @Before
    public void enableBothWatchers() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(CameraFolderWatchService.PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        app.getSharedPreferences("dramevo_gallery_watch_prefs", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
    }

    @Test
    public void bootRestartsCameraWatcherAndPromptsForTheGalleryOne() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CameraFolderWatchService.class.getName(), started.getComponent().getClassName());
        // API 35: the gallery watcher is not restarted, so the resume prompt is posted.
        assertNull(shadowOf(app).getNextStartedService());
        Notification prompt = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4823);
        assertNotNull(prompt);
        assertEquals(MainActivity.class.getName(),
                shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherBroadcastIsIgnored() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
