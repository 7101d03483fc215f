/*
 * Covers start-up when the app center is missing. The SDK fetches its APK from PlatformStandIn and
 * shows progress in the loading dialog. It checks the MD5 and hands a good file to the installer,
 * then finishes the game and kills the process. A bad MD5 deletes the file and leaves the dialog
 * cancelable. A download that fails part way ends start-up with one result. An installed app
 * center is opened instead, and older downloads are removed. The last test drives HttpDownloader
 * directly.
 */
package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmerio.sdk.billing.common.net.ServerUrls;
import com.welmerio.sdk.billing.download.HttpDownloader;
import com.welmerio.stubs.AppCenterStandIn;
import com.welmerio.stubs.PlatformStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class AppCenterDownloadTest extends SdkTestBase {
    /**
     * A fixed seed makes the APK repeatable; the odd size leaves a shorter last part, e.g. in 3
     * parts 100001, 100001 and 99999 bytes.
     */
    static final byte[] APK = bytes(300_001, 1);

    private static byte[] bytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** The loading dialog's text under the spinner. */
    private static TextView progressText(Dialog loading) {
        // The view with id 1 is the progress bar, and the text is its parent's third child.
        return (TextView) ((ViewGroup) loading.findViewById(1).getParent()).getChildAt(2);
    }

    private File saved() {
        return new File(game.getFilesDir(), "updateCache/appcenter.apk");
    }

    @Test
    public void missingAppCenterIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        platform.setApk(APK);
        start();
        Dialog loading = ShadowDialog.getLatestDialog();
        ProgressBar bar = loading.findViewById(1);
        TextView text = progressText(loading);
        // The bar's maximum reaching the file length shows the SDK has read the file size.
        while (bar.getMax() != APK.length) {
            idle();
            sleep(10);
        }
        // Runs one main-looper task at a time, for up to 500 rounds, so the first progress text is
        // caught before the finished message replaces it.
        for (int i = 0; i < 500 && text.length() == 0; i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The message must carry a whole-number percentage.
        assertTrue(text.getText().toString(), text.getText().toString().matches("下载游戏大厅，已完成：\\d+%，完成后请重启游戏"));

        await(() -> text.getText().toString().equals("游戏大厅已下载完成，请安装后重启游戏"));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(saved()), install.getData());
        assertArrayEquals(APK, Files.readAllBytes(saved().toPath()));
        assertTrue(game.isFinishing());
        // Besides finishing the game, the SDK kills its own process after the hand-off.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void apkThatDoesNotMatchItsMd5IsDeletedAndCancellingFinishesTheGame() throws Exception {
        platform.setApk(APK);
        start();
        // only the boot answer (103) runs until the APK is swapped: the download (100) waits for it
        Field ui = GameInterface.class.getDeclaredField("uiHandler");
        ui.setAccessible(true);
        Handler uiHandler = (Handler) ui.get(null);
        // The wait ends once clientMd5 is set, which fixes the expected MD5 to that of APK before
        // any byte is fetched.
        while (ServerUrls.clientMd5.isEmpty()) {
            if (uiHandler.hasMessages(103)) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            sleep(5);
        }
        // Same length, other bytes: the size check passes, and only the MD5 can fail.
        platform.setApk(bytes(APK.length, 2));
        Dialog loading = ShadowDialog.getLatestDialog();
        TextView text = progressText(loading);
        await(() -> text.getText().toString().equals("游戏大厅下载安装出错，请返回重试"));
        assertFalse(saved().exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(game.isFinishing());
        // After the failure the dialog can be cancelled, and cancelling it is what finishes the
        // game.
        assertTrue(shadowOf(loading).isCancelable());
        loading.cancel();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void downloadThatFailsAfterItBeganEndsTheStartUpAsTheTimeOutDoes() throws Exception {
        platform.setApk(APK);
        // The SDK's static downloader is replaced by reflection with one whose ranged requests
        // fail unless they start at byte 0, so only the first part arrives.
        Field downloader = GameInterface.class.getDeclaredField("httpDownloader");
        downloader.setAccessible(true);
        downloader.set(null, new HttpDownloader(game, PlatformStandIn.BASE + "/appcenter.apk", saved().getParentFile(), 3) {
            @Override
            protected HttpURLConnection open(String range) throws IOException {
                // The size request has no range and goes through; with 3 parts of APK,
                // bytes=100001-200001 is refused.
                if (range != null && !range.startsWith("bytes=0-")) {
                    throw new IOException("network lost");
                }
                return super.open(range);
            }
        });
        start();
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !results.isEmpty());
        // Progress was shown, so the failure came after the download had begun.
        assertTrue(progressText(loading).getText().toString().startsWith("下载游戏大厅，已完成："));
        // Exactly one start-up result, 1,0, is given, and the dialog is closed.
        assertEquals(List.of("1,0"), results);
        assertFalse(loading.isShowing());
    }

    @Test
    public void installedAppCenterIsOpenedAndOldDownloadsAreDeleted() throws Exception {
        // A stale APK in the download folder must be removed once the installed app center is
        // opened.
        File old = new File(game.getFilesDir(), "updateCache/old.apk");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), APK);
        AppCenterStandIn.install(app());
        start();
        assertEquals(StartUpTest.APP_CENTER_HOME, awaitStarted().getComponent());
        await(() -> !old.exists());
    }

    @Test
    public void downloaderJoinsRangedPartsInOrderCountingUpToTheSizeAndThrowsOnFailure() throws Exception {
        // 100003 bytes in 3 parts split into 33335, 33335 and 33333 bytes, so the last range is
        // shorter.
        byte[] file = bytes(100_003, 3);
        platform.setApk(file);
        File dir = new File(app().getCacheDir(), "parts");
        HttpDownloader downloader = new HttpDownloader(game, PlatformStandIn.BASE + "/appcenter.apk", dir, 3);
        List<Integer> progress = new CopyOnWriteArrayList<>();
        downloader.download(progress::add);
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "appcenter.apk").toPath()));
        assertEquals(file.length, downloader.getFileSize());
        // Totals must grow strictly and end at the file length, which the downloader's lock keeps
        // true across threads.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(file.length, (int) progress.get(progress.size() - 1));

        try {
            // A path that PlatformStandIn does not serve must fail with IOException.
            new HttpDownloader(game, PlatformStandIn.BASE + "/gone.apk", dir, 3).download(progress::add);
            fail();
        } catch (IOException expected) {
        }
    }
}
