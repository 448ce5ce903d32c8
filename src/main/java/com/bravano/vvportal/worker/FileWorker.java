package com.bravano.vvportal.worker;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;

/**
 * Creates and clears the app's folders (the layout FileTool names).
 */
public class FileWorker {
    /** The folder of the app token file (FileTool's "system"); it outlives a clear. */
    private static final String KEEP_DIR = "system";

    /**
     * Creates every folder of the current layout under the app folder.
     */
    public static void initFileDirectory() {
        FileTool.getImgCacheDir();
        FileTool.getHeadImgDir();
        FileTool.getErrorLogDir();
        FileTool.getErrorZipDir();
        try {
            FileTool.getBookDir();
            FileTool.getBaseFontDir();
            FileTool.getStatisticHomeDir();
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
        }
    }

    /**
     * Deletes everything that earlier versions left in the app folder, except the token folder.
     * initFileDirectory makes the current folders again afterwards.
     */
    public static void clearAllOldData() {
        if (!FileTool.sdCardIsMounted()) {
            return;
        }
        File[] children = FileTool.getAppFile().listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!KEEP_DIR.equals(child.getName())) {
                FileTool.renameAndDeleteDir(child);
            }
        }
    }

    /** Bytes in the image cache folder: the cache the settings page shows and clears. */
    public static long getCacheSize() {
        return sizeOf(FileTool.getImgCacheDir());
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** Empties the image cache folder. */
    public static void clearCache() {
        File[] children = FileTool.getImgCacheDir().listFiles();
        if (children != null) {
            for (File child : children) {
                FileTool.deleteDir(child);
            }
        }
    }
}
