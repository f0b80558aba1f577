package com.dramevo.app;

/**
 * The same watch as CameraFolderWatchService, over the gallery folder tree saved in its own prefs.
 */
public class GalleryWatchService extends CameraFolderWatchService {
    static final String GALLERY_PREFS = "dramevo_gallery_watch_prefs";

    @Override
    String prefsName() {
        return GALLERY_PREFS;
    }
}
