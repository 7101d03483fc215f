/*
 * Checks which records the SDK posts to the log service after sign-in, and what exit stops. Each
 * test starts the SDK through SdkTestBase, drives the app-center answers and broadcasts by hand,
 * and reads back the bodies that PlatformStandIn kept for each /logup path.
 */
package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welmerio.stubs.AppCenterStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReportTest extends SdkTestBase {

    @Test
    public void costIsPostedWithTheSignedInPlayersFields() {
        startAndSignIn();
        GameInterface.doCost(30);
        // The 19-character class fits a date and time written with dashes, colons and a space; ip
        // and mac stay open as .* because the host decides them.
        assertTrue(awaitRecords("GameSdkCost", 1).get(0).matches("time=[-: 0-9]{19}&gamekey=" + gameId
                + "&appuserid=AU100&usertype=1&userid=100&loginname=player1&cost=30&ip=.*&ystenid=YS100&mac=.*&deviceid=DEV100"));
    }

    @Test
    public void exitStopsResultsMonthQueriesAndHeartbeat() {
        List<String> month = new CopyOnWriteArrayList<>();
        // Tells the SDK to ask the order query up to 30 times, so polling would still be running
        // at exit if exit did not stop it.
        appCenter.times = 30;
        startAndSignIn();
        awaitRecords("GameSdkFreq", 1);
        GameInterface.doMonthBilling(game, "M-IDX", (code, sequenceId, extra) -> month.add(sequenceId));
        appCenter.answer(shadowOf(app()).getNextStartedActivity());
        await(() -> month.size() == 1);

        GameInterface.exit();
        assertTrue(awaitRecords("GameSdkExit", 1).get(0).contains("&gamekey=" + gameId + "&appuserid=AU100&usertype=1&"));
        platform.markPaid(month.get(0));
        send(new Intent("com.ysten.gamecenter.broadcast.month." + gameId).putExtra("result", 7));
        idleFor(2 * HEARTBEAT);
        // Real time as well as looper time, since the order queries and posts run on other
        // threads.
        sleep(2500);
        assertEquals(1, month.size());
        // Only the one heartbeat record from before exit, though two periods have passed since.
        assertEquals(1, records("GameSdkFreq").size());
    }

    @Test
    public void exitClosesTheLoadingDialog() {
        AppCenterStandIn.install(app());
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        GameInterface.exit();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
