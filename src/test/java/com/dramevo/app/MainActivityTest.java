package com.dramevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void open() {
        // Granted, so the only activity started for a result is the folder picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void fill(String eventId) {
        activity.serverUrl.setText("http://laptop.local:8000");
        activity.eventId.setText(eventId);
        activity.sessionCookie.setText("session=abc");
        activity.deleteAfterUpload.setChecked(true);
    }

    @Test
    public void pickedCameraFolderIsSavedAndItsWatcherStarted() {
        fill("ev42");
        activity.watchCamera.performClick();

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.mtp.documents/tree/65537");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        SharedPreferences prefs = activity.getSharedPreferences(CameraFolderWatchService.PREFS, Context.MODE_PRIVATE);
        assertEquals("http://laptop.local:8000", prefs.getString("serverUrl", null));
        assertEquals("ev42", prefs.getString("eventId", null));
        assertEquals("session=abc", prefs.getString("sessionCookie", null));
        assertEquals(tree.toString(), prefs.getString("folderUri", null));
        assertTrue(prefs.getBoolean("deleteAfterUpload", false));
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(CameraFolderWatchService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptyFieldSavesAndStartsNothing() {
        fill("");
        activity.watchGallery.performClick();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.getSharedPreferences(GalleryWatchService.GALLERY_PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
