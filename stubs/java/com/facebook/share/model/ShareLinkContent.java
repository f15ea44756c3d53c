// Stand-in for the Facebook SDK: the title and link a share dialog sends.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    private String contentTitle;
    private Uri contentUrl;

    public String getContentTitle() {
        return contentTitle;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static class Builder {

        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String contentTitle) {
            content.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        /**
         * Hands back the builder's own object, so later setters still change it. The real build
         * makes a new one.
         */
        public ShareLinkContent build() {
            return content;
        }
    }
}
