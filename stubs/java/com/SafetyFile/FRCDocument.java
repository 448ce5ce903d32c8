package com.SafetyFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Stand-in for the SafetyFile DRM library's re-crypt step (no registry serves the library). A page
 * PDF is split into an auth part, kept at a byte range of the book's auth file, and a body. This
 * plain stand-in gives back the auth part's bytes as they are (no re-encryption for the user and
 * device); the other settings are only kept.
 */
public class FRCDocument {
    private String filePath;
    private int start;
    private int length;
    private byte[] data;
    public String creator;
    public String deviceInfo;
    public char cryptMode;
    public String companyInfo;
    public List<S_USERMAP_R> userMap;

    public void setReDocFilePath(String filePath, int start, int length) {
        this.filePath = filePath;
        this.start = start;
        this.length = length;
    }

    public void setReDocCreator(String creator) {
        this.creator = creator;
    }

    public void setDocReDeviceinfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDocReEnCryptmode(char cryptMode) {
        this.cryptMode = cryptMode;
    }

    public void setReDocCompanyinfo(String companyInfo) {
        this.companyInfo = companyInfo;
    }

    public void setDefDocReBeginReadTime() {
    }

    public void setDefReDocEndReadTime() {
    }

    public void setDocReUsermap(List<S_USERMAP_R> userMap) {
        this.userMap = userMap;
    }

    /** 1 when the range was read; 0 when the file is missing or the range lies outside it. */
    public int reCryptFile() {
        data = null;
        if (filePath == null || start < 0 || length <= 0) {
            return 0;
        }
        File file = new File(filePath);
        if (!file.isFile() || start + (long) length > file.length()) {
            return 0;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[length];
            raf.seek(start);
            raf.readFully(bytes);
            data = bytes;
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public byte[] getRecryptFile() {
        return data;
    }

    public void freeFileRecrypt() {
        data = null;
    }
}
