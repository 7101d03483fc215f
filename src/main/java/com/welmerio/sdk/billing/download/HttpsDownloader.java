package com.welmerio.sdk.billing.download;

import android.app.Activity;

import com.welmerio.sdk.billing.common.net.ServerUrls;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/** HttpDownloader over HTTPS, trusting the host name as the SDK's other HTTPS requests do. */
public class HttpsDownloader extends HttpDownloader {

    public HttpsDownloader(Activity activity, String url, File saveDir, int threadNum) {
        super(activity, url, saveDir, threadNum);
    }

    @Override
    protected HttpURLConnection open(String range) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) super.open(range);
        conn.setHostnameVerifier(new ServerUrls.TrustAnyHostnameVerifier());
        return conn;
    }
}
