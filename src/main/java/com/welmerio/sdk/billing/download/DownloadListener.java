package com.welmerio.sdk.billing.download;

public interface DownloadListener {

    /** @param size the bytes downloaded so far */
    void onProgress(int size);
}
