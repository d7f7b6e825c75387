/*
 * Holds the appName and business that OpGetMediaMeta sends in its request.
 */
package com.yy.yylivekit.model;

public class AppNames {
    public final String appName;
    public final String business;

    public AppNames(String appName, String business) {
        this.appName = appName;
        this.business = business;
    }
}
