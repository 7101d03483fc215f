package com.welmerio.sdk.billing.download;

import android.app.Activity;

import java.io.File;

/** HttpDownloader over HTTPS: the connection checks the server's host name, as the SDK's other HTTPS requests do. */
public class HttpsDownloader extends HttpDownloader {

    /**
     * Every request still goes through the inherited open(). The URL's scheme decides the
     * connection class.
     */
    public HttpsDownloader(Activity activity, String url, File saveDir, int threadNum) {
        super(activity, url, saveDir, threadNum);
    }
}
