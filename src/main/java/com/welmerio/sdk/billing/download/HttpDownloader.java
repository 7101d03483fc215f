/*
 * getFileSize asks the server for the length once and caches it. download preallocates the target
 * file at that length and splits it into equal ranges, with one thread per range. It waits for
 * every thread, then rethrows the first part's error in part order. Each part opens its own
 * connection through open, which subclasses may override, seeks to its offset and streams into the
 * shared file, adding to a running total under the object's lock.
 */
package com.welmerio.sdk.billing.download;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into a folder, under the last segment of its URL, in threadNum parts that
 * are fetched at once with Range requests and written in place.
 */
public class HttpDownloader {
    private final String url;
    private final File saveDir;
    private final int threadNum;
    /**
     * Stays -1 until getFileSize succeeds; later calls reuse the cached value.
     */
    private int fileSize = -1;
    /**
     * Running byte total across all parts, guarded by this object's lock.
     */
    private int downloaded;

    public HttpDownloader(Activity activity, String url, File saveDir, int threadNum) {
        this.url = url;
        this.saveDir = saveDir;
        this.threadNum = threadNum;
    }

    protected HttpURLConnection open(String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }

    /** The file's length as the server gives it. */
    public int getFileSize() throws IOException {
        if (fileSize < 0) {
            HttpURLConnection conn = open(null);
            try {
                // A non-200 answer throws before the length is stored, so the next call asks
                // again.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("file size: HTTP " + conn.getResponseCode());
                }
                fileSize = conn.getContentLength();
            } finally {
                conn.disconnect();
            }
            if (fileSize <= 0) {
                throw new IOException("file size unknown");
            }
        }
        return fileSize;
    }

    /** Saves the whole file, telling the listener the running total; throws if any part fails. */
    public void download(final DownloadListener listener) throws Exception {
        int size = getFileSize();
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        final File file = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Preallocating to the full length lets each part write at its own offset, in any order.
        raf.setLength(size);
        raf.close();

        downloaded = 0;
        // Ceiling division: 300001 bytes in 3 parts gives blocks of 100001, so the ranges are
        // 0-100000, 100001-200001 and 200002-300000.
        int block = (size + threadNum - 1) / threadNum;
        Thread[] threads = new Thread[threadNum];
        final Exception[] errors = new Exception[threadNum];
        for (int i = 0; i < threadNum; i++) {
            final int index = i;
            final int start = i * block;
            final int end = Math.min(start + block, size) - 1;
            threads[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        // With more parts than bytes a range can be empty: 2 bytes in 3 parts
                        // gives block 1 and a third range 2-1, which is skipped.
                        if (start <= end) {
                            fetchPart(file, start, end, listener);
                        }
                    } catch (Exception e) {
                        // Each thread writes only its own slot, and join makes those writes
                        // visible to the loop below.
                        errors[index] = e;
                    }
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // The first failure in part order is rethrown, and later ones are dropped.
        for (Exception error : errors) {
            if (error != null) {
                throw error;
            }
        }
    }

    private void fetchPart(File file, int start, int end, DownloadListener listener) throws IOException {
        HttpURLConnection conn = open("bytes=" + start + "-" + end);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // A ranged request must be answered with 206; a 200 would carry the whole file from
            // byte 0 and is refused.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("part " + start + "-" + end + ": HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            raf.seek(start);
            byte[] buffer = new byte[8192];
            int pos = start;
            int count;
            // Reads are capped at the bytes left in the range, so extra data from the server never
            // spills into the next part.
            while (pos <= end && (count = in.read(buffer, 0, Math.min(buffer.length, end + 1 - pos))) != -1) {
                raf.write(buffer, 0, count);
                pos += count;
                // The lock makes each add-and-report atomic, so the listener sees strictly growing
                // totals even while parts run at once.
                synchronized (this) {
                    downloaded += count;
                    listener.onProgress(downloaded);
                }
            }
            in.close();
            // A stream that ends early leaves the part short, which is reported as an error rather
            // than left as a gap in the file.
            if (pos <= end) {
                throw new IOException("part " + start + "-" + end + " ended at " + pos);
            }
        } finally {
            raf.close();
            conn.disconnect();
        }
    }
}
