package com.bravano.vvportal.entity;

/**
 * The app's identity: what the device reports (package, OS, versions) and what the server's app
 * settings and tokens give (type, company, coin name, urls, tokens).
 */
public class AppInfo {
    public String packageName;
    public int osId;
    public String osVersion;
    public String curVersionName;
    public String oldVersionName;
    public String lastSrcVersion;

    public int appType;
    public String appIdentifier;
    public int companyId;
    public String companyIdentifier;
    public String coinName;
    public String speedUrl;
    public String shareUrl;

    public String deviceToken;
    public String appToken;
}
