/*
 * Holds one ad entry as deserialized from the ad search response. Fields are package-private with
 * no setters and are read through getters.
 */
package com.lanvenor.ad;

public class AdData{
    int id;
    String name;
    int sortIndex;
    String  icon;
    String  downloadUrl;
    boolean downloadAuto;
    int downloadCount;
    String detailUrl;
    boolean detailOpen;
    int rate;
    String packageName;
    /**
     * DotAdManager treats an ad as recommended when this object's downloadRecommend equals 1.
     */
    ExtInfo3 extInfo3;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getIcon() {
        return icon;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isDownloadAuto() {
        return downloadAuto;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public boolean isDetailOpen() {
        return detailOpen;
    }

    public int getRate() {
        return rate;
    }

    public String getPackageName() {
        return packageName;
    }

    public ExtInfo3 getExtInfo3() {
        return extInfo3;
    }

    /**
     * Non-static inner class; only downloadRecommend is read.
     */
    class ExtInfo3 {

        private int downloadRecommend;

        public int getDownloadRecommend() {
            return downloadRecommend;
        }
    }

}
