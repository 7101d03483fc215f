/*
 * Checks the SDK's start-up against PlatformStandIn and AppCenterStandIn: the loading dialog, the
 * boot retry, the app-center launch and its extras, and the files and preferences that a first
 * start leaves. The sign-in tests check the callback's "code,appUserId" strings and the
 * GameSdkStart, GameSdkActivite and GameSdkFreq records, and that a second sign-in or an exit adds
 * no more. The last test checks the 35-second sign-in timeout.
 */
package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;

import com.welmerio.sdk.billing.R;
import com.welmerio.sdk.billing.common.SdkConfig;
import com.welmerio.stubs.AppCenterStandIn;
import com.welmerio.stubs.PlatformStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class StartUpTest extends SdkTestBase {
    /**
     * The component that the SDK's start intent must name; it is also used to build a second
     * sign-in by hand.
     */
    static final ComponentName APP_CENTER_HOME = new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity");

    @Test
    public void startUpAsksBootEveryTwoSecondsUntilItAnswersThenOpensTheAppCenter() throws Exception {
        // With port 8087 freed, the boot request fails, until a new PlatformStandIn later takes
        // the port again.
        platform.stop();
        AppCenterStandIn.install(app());
        start();

        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TypedValue background = new TypedValue();
        loading.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(android.R.color.transparent, background.resourceId);
        // The spinner has view id 1; its parent carries the SDK's pay background drawable.
        View spinner = loading.findViewById(1);
        assertEquals(R.drawable.ysten_pay_background, shadowOf(((View) spinner.getParent()).getBackground()).getCreatedFromResId());

        // Waits for one failed boot request, so that the retry is pending.
        await(() -> ShadowLog.getLogsForTag("ConnectPost").stream().anyMatch(log -> log.msg.startsWith("getResponse occur exception")));
        sleep(300);
        idle();
        platform = new PlatformStandIn(HEARTBEAT, new byte[] {1});
        sleep(300);
        idle();
        // No launch yet although the server is back: the next try waits for the two-second delay
        // on the looper clock, which idleFor(2) then moves past.
        assertNull(shadowOf(app()).peekNextStartedActivity());

        idleFor(2);
        Intent home = awaitStarted();
        assertEquals(APP_CENTER_HOME, home.getComponent());
        assertTrue(home.getBooleanExtra("sdkStart", false));
        assertTrue(home.getBooleanExtra("isGameFirstStart", false));
        assertEquals(gameId, home.getIntExtra("gameId", 0));

        SharedPreferences prefs = game.getSharedPreferences("ystenSp", 0);
        await(() -> !prefs.getBoolean("isFirstStart", true));
        File data = game.getFilesDir().getParentFile();
        await(() -> new File(data, "V3.2.5.31").exists());
        // A first start writes Game.ini with SENDLOG=1, next to the version marker file.
        assertEquals("SENDLOG=1", Files.readString(new File(data, "res/Game.ini").toPath()).trim());
        await(() -> SdkConfig.ethMac != null && SdkConfig.ip != null);
        sleep(300);
        // The version file must not be writable by other users.
        assertFalse(Files.getPosixFilePermissions(new File(data, "V3.2.5.31").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void signInGivesTheUserReportsOnceAndBeatsUntilExit() {
        startAndSignIn();
        assertEquals("0,AU100", results.get(0));
        assertTrue(game.getSharedPreferences("ystenSp", 0).getBoolean("isActivate", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String fields = "&appuserid=AU100&usertype=1&userid=100&loginname=player1&ip=.*&ystenid=YS100&mac=.*&deviceid=DEV100";
        assertTrue(awaitRecords("GameSdkStart", 1).get(0).matches("time=[-: 0-9]{19}&gamekey=" + gameId + fields));
        assertTrue(awaitRecords("GameSdkActivite", 1).get(0).matches("time=[-: 0-9]{19}&gamekey=" + gameId
                + "&appuserid=AU100&ip=.*&ystenid=YS100&mac=.*&deviceid=DEV100"));
        awaitRecords("GameSdkFreq", 1);

        // signed in again: already activated, so nothing is reported twice
        appCenter.answer(new Intent().setComponent(APP_CENTER_HOME).putExtra("sdkStart", true));
        await(() -> results.size() == 2);
        assertEquals("0,AU100", results.get(1));
        // One heartbeat period later a second GameSdkFreq record comes, with the same user fields.
        idleFor(HEARTBEAT);
        assertTrue(awaitRecords("GameSdkFreq", 2).get(1).matches("time=[-: 0-9]{19}&gamekey=" + gameId + fields));
        assertEquals(1, records("GameSdkStart").size());
        assertEquals(1, records("GameSdkActivite").size());

        GameInterface.exit();
        // Two more periods after exit; the count staying at 2 shows the heartbeat stopped.
        idleFor(2 * HEARTBEAT);
        sleep(300);
        assertEquals(2, records("GameSdkFreq").size());
    }

    @Test
    public void signInWithoutAnAppUserIdGivesOneAndZero() {
        // Without an appUserId the result is "1,0", the game is not marked activated, and
        // GameSdkStart is still posted but GameSdkActivite is not.
        appCenter.appUserId = null;
        startAndSignIn();
        assertEquals(List.of("1,0"), results);
        assertFalse(game.getSharedPreferences("ystenSp", 0).getBoolean("isActivate", false));
        awaitRecords("GameSdkStart", 1);
        assertTrue(records("GameSdkActivite").isEmpty());
    }

    @Test
    public void noSignInWithin35SecondsClosesTheDialogWithOneAndZero() {
        AppCenterStandIn.install(app());
        start();
        awaitStarted();
        // At 34 seconds the dialog is still up with no result; one more second reaches 35, which
        // gives "1,0" and closes the dialog.
        idleFor(34);
        assertTrue(results.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleFor(1);
        assertEquals(List.of("1,0"), results);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
