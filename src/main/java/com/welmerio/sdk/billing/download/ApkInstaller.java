/*
 * Opens the system installer on a downloaded APK through an ACTION_VIEW intent that carries a file
 * URI.
 */
package com.welmerio.sdk.billing.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkInstaller {

    /** Hands the APK to the system installer. */
    public static void install(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer run in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
