/*
 * Process-wide ad settings held in static fields: ad mode, the VIP flag, the ads-enabled switch,
 * the splash flag and the ad slot code ids that AdManager reads when it builds requests. The code
 * ids start empty and change only through their setters. setChannel ignores its argument.
 */
package com.pridenor.minimalist.scanning.ad;

public class AdConfig {
    public static int adMode;
    public static boolean isVip;
    /**
     * Defaults to true. AdManager checks it together with isVip before making any request.
     */
    public static boolean adsEnabled = true;
    private static String splashFlag = "1";
    private static String appCodeId = "";
    private static String fullScreenCodeId = "";
    private static String bannerCodeId = "";

    public static String getSplashFlag() {
        return splashFlag;
    }

    public static String getBannerCodeId() {
        return bannerCodeId;
    }

    public static String getFullScreenCodeId() {
        return fullScreenCodeId;
    }

    public static String getAppCodeId() {
        return appCodeId;
    }

    public static void setChannel(String channel) {

    }

    public static void setSplashFlag(String splashFlag) {
        AdConfig.splashFlag = splashFlag;
    }

    public static void setBannerCodeId(String bannerCodeId) {
        AdConfig.bannerCodeId = bannerCodeId;
    }

    public static void setFullScreenCodeId(String fullScreenCodeId) {
        AdConfig.fullScreenCodeId = fullScreenCodeId;
    }

    public static void setAppCodeId(String appCodeId) {
        AdConfig.appCodeId = appCodeId;
    }
}
