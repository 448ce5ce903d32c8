/*
 * Builds the app's storage paths on external storage and creates their directories, rooted at
 * Android/data/<package>/files. Most directory getters fall back to the app's internal cache
 * directory when storage is not mounted, while the two token-file getters throw
 * SdCardNotMountException instead. Per-book files sit under the book directory in a subfolder
 * named by book id, and their getters create the parent directory when the file is absent so
 * callers can write straight away. Downloaded files are named by hashing their URL through
 * getDownloadFileName. Bitmap saving and directory removal round out the helpers.
 */
package com.bravano.vvportal.tools;

import android.graphics.Bitmap;
import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTool {
    private static final String XML_SUFFIX = ".xml";
    private static final String JPG_NAME_PREFIX = "/g_";
    private static final String JPG_SD_SUFFIX = ".cdh";
    private static final String JPG_HD_SUFFIX = ".cdhh";
    private static final String PAINT_SUFFIX = ".lim";
    /**
     * Format string with one %d slot for the page number, used by getJpgFilePathFormatHD;
     * formatting it with 3 gives "/g_3.cdhh", the same name getJpgFilePathHD builds for page 3.
     */
    private static final String JPG_HD_NAME_FORMAT = JPG_NAME_PREFIX + "%d" + JPG_HD_SUFFIX;

    public static final String ZIP_FILE_SUFFIX = ".zip";
    public static final String SERVER_ZIP_SUFFIX = ".keya";
    public static final String TEMP_FILE_SUFFIX = ".temp";
    // 设备唯一标识 存放目录固定为SDCARD目录
    private static final String DEVICE_TOKEN_FILE_PATH = "/Android/system";
    /**
     * Appended to the app files directory, whereas the device token lives under the storage root;
     * both token files share TOKEN_FILE_NAME and differ only by directory.
     */
    private static final String APP_TOKEN_FILE_PATH = "/system";
    private static final String TOKEN_FILE_NAME = "systeminfo";

    private static final String MEDIA_CACHE_DIR = "/mediaCache";
    private static final String SEARCH_XML_DIR = "/searchXml/";
    private static final String PAINT_DIR = "/paint/";

    public static final String APP_BASE_FONT_DIR = "basefont";
    private static final String APP_IMG_CACHE_DIR = "imgcache";
    private static final String APP_HEAD_IMG_DIR = "headimg";
    private static final String APP_ERROR_LOG_DIR = "logtmp/log";
    private static final String APP_ERROR_ZIP_DIR = "logtmp/zip";
    private static final String APP_STATISTIC_DIR = "statistic";

    private static final String APP_BOOK_DIR = "book";

    private static final String ANDROID_PATH = "/Android/data/";

    private static final String HEAD_IMG_NAME = "head_img";
    private static final String CROP_HEAD_IMG_NAME = "crop_head_img";
    private static final String TEMP_HEAD_IMG_NAME = "temp_head_img";

    /**
     * Every directory getter calls this first, so each call made while storage is unmounted writes
     * one error log.
     */
    public static boolean sdCardIsMounted() {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!result) LogTool.error(new IllegalStateException("device sd card is not mounted"));
        return result;
    }

    /**
     * Always writes JPEG at quality 80, whatever the file's extension. I/O errors are logged
     * rather than thrown, so the caller cannot tell a failed save, and the stream is closed in
     * finally even when compress or flush fails.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            LogTool.error(e);
        } finally {
            try {
                if (null != fos) fos.close();
            } catch (IOException e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * Does no mount check of its own; the getters below check sdCardIsMounted before calling it,
     * and the token getters throw instead.
     */
    public static File getAppFile() {
        String packageFilesPath = MyApplication.instance.appInfo.packageName + "/files";
        File file = new File(Environment.getExternalStorageDirectory() + ANDROID_PATH + packageFilesPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Same pattern as the getters below: a named subfolder when mounted, otherwise the cache
     * directory itself. With storage unmounted, statistics, images, logs and books therefore all
     * share one directory.
     */
    public static File getStatisticHomeDir() throws SdCardNotMountException {
        File file = null;
        if (sdCardIsMounted()) {
            file = new File(getAppFile(), APP_STATISTIC_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    public static File getImgCacheDir() {
        File file = null;
        if (sdCardIsMounted()) {
            file = new File(getAppFile(), APP_IMG_CACHE_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    public static File getErrorZipDir() {
        File file = null;
        if (sdCardIsMounted()) {
            // APP_ERROR_ZIP_DIR has two levels, "logtmp/zip", and mkdirs creates both; the error
            // log dir shares the "logtmp" parent.
            file = new File(getAppFile(), APP_ERROR_ZIP_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    public static File getErrorLogDir() {
        File file = null;
        if (sdCardIsMounted()) {
            file = new File(getAppFile(), APP_ERROR_LOG_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    /**
     * Root for every per-book path below, which appends "<bookId>/..." to it.
     */
    public static File getBookDir() throws SdCardNotMountException {
        File file = null;
        if (sdCardIsMounted()) {
            file = new File(getAppFile(), APP_BOOK_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    /**
     * Nested under the book directory rather than the app directory, giving .../book/basefont.
     * When unmounted it returns the bare cache directory with no basefont subfolder.
     */
    public static File getBaseFontDir() throws SdCardNotMountException {
        File file = null;
        if (sdCardIsMounted()) {
            file = new File(getBookDir(), APP_BASE_FONT_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    public static File getHeadImgDir() {
        File file = null;
        if (sdCardIsMounted()) {
            file = new File(getAppFile(), APP_HEAD_IMG_DIR);
            if (!file.exists()) file.mkdirs();
        }
        if (null == file) {
            file = MyApplication.instance.getCacheDir();
        }
        return file;
    }

    public static File getStatisticFileDir() throws SdCardNotMountException {
        // Name is appToken + "_and" + whole seconds, so two calls within the same second return
        // the same directory.
        File file = new File(getStatisticHomeDir(), MyApplication.instance.appInfo.appToken + "_and" + System.currentTimeMillis() / 1000);
        if (!file.exists()) file.mkdirs();
        return file;
    }

    public static File getHeadImgFileByMember() {
        // One file per member id, while the crop and temp files below are shared by all members.
        return new File(getHeadImgDir(), HEAD_IMG_NAME + MyApplication.instance.member.id);
    }

    // 裁剪后的头像文件 用户更换时覆盖
    public static File getCropHeadImgFile() {
        return new File(getHeadImgDir(), CROP_HEAD_IMG_NAME);
    }

    // 裁剪用的原图临时文件
    public static File getTempHeadImgFile() {
        return new File(getHeadImgDir(), TEMP_HEAD_IMG_NAME);
    }

    // 客户端文件token
    public static File getAppTokenFile() throws SdCardNotMountException {
        // Token files never fall back to the cache directory, so callers must handle the
        // exception.
        if (!sdCardIsMounted()) throw new SdCardNotMountException();

        File dir = new File(getAppFile().getAbsolutePath() + APP_TOKEN_FILE_PATH);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, TOKEN_FILE_NAME);
    }

    // 设备唯一标识 存放目录固定为SDCARD目录
    public static File getDeviceTokenFile() throws SdCardNotMountException {
        if (!sdCardIsMounted()) throw new SdCardNotMountException();

        // Built from the storage root rather than the package directory, so its location does not
        // depend on the package name.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DEVICE_TOKEN_FILE_PATH);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, TOKEN_FILE_NAME);
    }

    /**
     * Renames first so the original path is freed before the slower recursive delete runs. Returns
     * 1 when nothing exists at that path, and 0 when the rename fails.
     */
    public static int renameAndDeleteDir(File srcFile) {
        if (srcFile.exists()) {
            // Rename target is the source path plus "_rename_" and the current milliseconds; once
            // renamed, the result is whatever deleteDir returns for the new path.
            File desFile = new File(srcFile + "_rename_" + System.currentTimeMillis());
            return srcFile.renameTo(desFile) ? deleteDir(desFile) : Const.DeleteDirResult.FAIL;
        }
        return Const.DeleteDirResult.SUCCESS;
    }

    /**
     * Deletes depth-first and stops at the first child that fails, leaving the remaining siblings
     * in place. An absent path counts as SUCCESS.
     */
    public static int deleteDir(File dir) {
        if (!dir.exists()) return Const.DeleteDirResult.SUCCESS;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String childName : children) {
                if (deleteDir(new File(dir, childName)) == Const.DeleteDirResult.FAIL) {
                    return Const.DeleteDirResult.FAIL;
                }
            }
        }

        // Appends milliseconds with no separator, e.g. "/a/b" becomes "/a/b1234"; each entry is
        // renamed before its delete.
        File file = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        // If the rename fails, returns FAIL without attempting the delete.
        if (dir.renameTo(file)) {
            return file.delete() ? Const.DeleteDirResult.SUCCESS : Const.DeleteDirResult.FAIL;
        }
        return Const.DeleteDirResult.FAIL;
    }

    private static File createDirByFilePath(String fileSavePath) {
        // Keeps everything before the last "/", e.g. ".../book/7/searchXml/3.xml" gives
        // ".../book/7/searchXml"; callers pass absolute paths and ignore the returned directory.
        File file = new File(fileSavePath.substring(0, fileSavePath.lastIndexOf("/")));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getMediaCacheDir(int bookId) {
        File file;
        try {
            // Gives <bookDir>/<bookId>/mediaCache, e.g. ".../book/12/mediaCache"; the catch branch
            // uses the bare cache directory, and mkdirs runs for either branch.
            file = new File(getBookDir(), bookId + MEDIA_CACHE_DIR);
        } catch (SdCardNotMountException e) {
            file = MyApplication.instance.getCacheDir();
        }
        if (!file.exists()) file.mkdirs();
        return file;
    }

    public static File getSearchXmlFile(int bookId, int pageNo) throws SdCardNotMountException {
        // For book 7, page 3 this gives ".../book/7/searchXml/3.xml"; only the parent directories
        // are created, never the file.
        File file = new File(getBookDir(), bookId + SEARCH_XML_DIR + pageNo + XML_SUFFIX);
        if (!file.exists()) {
            createDirByFilePath(file.getAbsolutePath());
        }
        return file;
    }

    public static File getBookDirFileByFileName(int bookId, String fileName) throws SdCardNotMountException {
        // fileName may contain "/", since the parent directories are derived from the full
        // resulting path.
        File file = new File(getBookDir(), bookId + "/" + fileName);
        if (!file.exists()) {
            createDirByFilePath(file.getAbsolutePath());
        }
        return file;
    }

    public static File getJpgFilePathHD(int bookId, int pageNo) throws SdCardNotMountException {
        // HD and SD page images sit side by side in the book-id folder and differ only in suffix:
        // .cdhh versus .cdh.
        File file = new File(getBookDir(), bookId + JPG_NAME_PREFIX + pageNo + JPG_HD_SUFFIX);
        if (!file.exists()) {
            createDirByFilePath(file.getAbsolutePath());
        }
        return file;
    }

    public static File getJpgFilePathSD(int bookId, int pageNo) throws SdCardNotMountException {
        File file = new File(getBookDir(), bookId + JPG_NAME_PREFIX + pageNo + JPG_SD_SUFFIX);
        if (!file.exists()) {
            createDirByFilePath(file.getAbsolutePath());
        }
        return file;
    }

    public static String getPaintFilePath(int bookId, int pageNo) throws SdCardNotMountException {
        // Returns a path string rather than a File, e.g. ".../book/7/paint/3.lim".
        File file = new File(getBookDir(), bookId + PAINT_DIR + pageNo + PAINT_SUFFIX);
        if (!file.exists()) {
            createDirByFilePath(file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    public static String getJpgFilePathFormatHD(int bookId) throws SdCardNotMountException {
        // The "%d" stays literal in the returned path; it sits in the last segment, so only
        // ".../book/7" is created.
        File file = new File(getBookDir(), bookId + JPG_HD_NAME_FORMAT);
        if (!file.exists()) {
            createDirByFilePath(file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    public static File getDownloadPdfSliceFile(int bookId, int page, String downloadUrl) throws SdCardNotMountException {
        // Hashes url + "_" + page, so each page of one URL gets its own file; getMergePdfFile adds
        // "_merge" so merged and slice names never coincide.
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadUrl + "_" + page));
    }

    public static File getMergePdfFile(int bookId, int page, String downloadUrl) throws SdCardNotMountException {
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadUrl + "_" + page + "_merge"));
    }

    public static File getLocalFileByUrl(int bookId, String downloadUrl) throws SdCardNotMountException {
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadUrl));
    }

    public static File getLocalFileAddZipByUrl(int bookId, String downloadUrl) throws SdCardNotMountException {
        // ".zip" is appended after hashing, so it is the only extension on the name.
        return getBookDirFileByFileName(bookId, getDownloadFileName(downloadUrl) + ZIP_FILE_SUFFIX);
    }


    //根据url获取本地文件名称
    public static String getDownloadFileName(String downloadUrl) {
        // The same URL always maps to the same name, which lets a later lookup find an earlier
        // download; the name carries no extension.
        return VVPMD5.md5(downloadUrl);
    }
}
