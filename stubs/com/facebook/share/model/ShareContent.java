/*
 * Stand-in for the Facebook share SDK's ShareContent (the SDK is a sign-in and sharing service that
 * is not rebuilt here): the base of the content that ShareDialog hands to the Facebook app, with
 * only the members the app and ShareDialog use.
 */
package com.facebook.share.model;

public abstract class ShareContent {

    private final ShareHashtag shareHashtag;

    protected ShareContent(ShareHashtag shareHashtag) {
        this.shareHashtag = shareHashtag;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }
}
