package com.SafetyFile;

/**
 * Stand-in for the SafetyFile DRM library's per-user rights record (no registry serves the
 * library): a plain bean holding the rights that FRCDocument is given.
 */
public class S_USERMAP_R {
    public String userName;
    public boolean isPrint;
    public boolean isDispense;
    public boolean isExtract;
    public long time;
    public int readCounts;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIsPrint(boolean isPrint) {
        this.isPrint = isPrint;
    }

    public void setIsDispense(boolean isDispense) {
        this.isDispense = isDispense;
    }

    public void setIsExtract(boolean isExtract) {
        this.isExtract = isExtract;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setReadCounts(int readCounts) {
        this.readCounts = readCounts;
    }
}
