package com.heytap.openid.bean;

/**
 * Data part of the developer server's reply: the app's licence id and how long (seconds) it may be cached.
 */
public class AppDeveloperResponse {
    private String licenseId;
    private long expireIn;

    public String getLicenseId() {
        return licenseId;
    }

    public long getExpireIn() {
        return expireIn;
    }
}
