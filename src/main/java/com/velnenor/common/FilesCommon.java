package com.velnenor.common;

import com.velnenor.debug.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class holds files/storage helper functions
 */
public class FilesCommon {

    /**
     * Suffix of the temporary file written next to the target before it is renamed into place.
     */
    public static final String TMP_DATA_SUFFIX = ".data";

    /**
     * Stores stream to a file.
     * First write to a tmp file within dir then rename it to final fileName
     * @param dir folder to use
     * @param fileName no foldername here
     * @param inStream Stream to store to file
     * @throws IOException if failed to store the stream
     */
    public static void streamToFile(File dir, String fileName, InputStream inStream) throws IOException {
        File tmpFile = null;
        try {
            // Missing parent folders are created first.
            if (dir.exists() || dir.mkdirs()) {
                // The temp file sits in the same folder, so the rename does not cross filesystems.
                // fileName becomes the temp prefix, and createTempFile rejects prefixes shorter
                // than three characters.
                tmpFile = File.createTempFile(fileName, TMP_DATA_SUFFIX, dir);
                // createTempFile has already created an empty file, so it is removed before the
                // stream writes it again.
                if (!tmpFile.exists() || tmpFile.delete()) {
                    FileOutputStream target = new FileOutputStream(tmpFile);
                    try {
                        byte[] buffer = new byte[8192];
                        int readBytes;
                        while ((readBytes = inStream.read(buffer)) != -1) {
                            target.write(buffer, 0, readBytes);
                        }
                    } finally {
                        target.close();
                    }
                    File newFile = new File(dir, fileName);
                    // The rename happens only after the stream is fully written and closed, so
                    // fileName never shows a partly written file.
                    if (!tmpFile.renameTo(newFile)) {
                        throw new IOException("Could not move file to correct place, dir: " + dir + ", file: " + fileName);
                    }
                }
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes
            // leftovers from a failed write or rename.
            if (tmpFile != null && tmpFile.exists() && !tmpFile.delete()) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(FilesCommon.class, "Could not delete tmp file: " + tmpFile);
                }
            }
        }
    }

    /**
     * Get directory path from the provided path
     * @param path input path
     * @return directory path without trailing "/"
     */
    public static String getDirPartFromFile(String path) {
        // "/a/b.txt" gives "/a", and "/b" gives "".
        int index = path.lastIndexOf('/');
        return index != -1 ? path.substring(0, index) : "";
    }

    /**
     * Get the file name part from path
     * @param path input path
     * @return file name part of path, without leading "/"
     */
    public static String getFilePartFromFile(String path) {
        int index = path.lastIndexOf('/');
        // "/a/b.txt" gives "b.txt", and "/a/" gives "".
        return index != -1 ? path.substring(index + 1) : "";
    }

    /**
     * Retrieve suffix of path
     * @param input file name or path
     * @return plain suffix of path
     */
    public static String getSuffix(String input) {
        int index = input.lastIndexOf('.');
        // "a.tar.gz" gives "gz", and input without a dot gives "".
        return index != -1 ? input.substring(index + 1) : "";
    }
}
