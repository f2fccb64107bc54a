package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;

public class FileManager {
    /**
     * The folder of the event's downloaded files, inside the app's files (shared through
     * file.provider).
     */
    public static String getEventAssetAbsolutePath() {
        // The folder is not created here; saveDataToFile makes it when a file is written.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "event_assets").getAbsolutePath();
    }
}
