package com.pelnenix.bearing.client.util.file;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilesystemUtil {
    /**
     * Writes the data to the path, making its folders; false when it cannot be written.
     */
    public static boolean saveDataToFile(byte[] data, String path) {
        File file = new File(path);
        // The path must have a parent folder. A folder that cannot be made shows up as the
        // IOException below.
        file.getParentFile().mkdirs();
        // Replaces any file already at the path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            CCLogger.error("FilesystemUtil", "saveDataToFile", path, e);
            return false;
        }
    }
}
