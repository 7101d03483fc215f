/*
 * Gives each SDK test a fresh game process: it resets the static fields of GameInterface,
 * SdkConfig and ServerUrls, starts PlatformStandIn on loopback with a 5-second heartbeat, and
 * points ServerUrls.BootAddress at it. It also builds an activity and an AppCenterStandIn with a
 * fixed account. Tests then call start or startAndSignIn, and use await, idle and idleFor to move
 * the main looper on while the SDK's network work finishes on other threads. Records posted to the
 * log service are read back by tag.
 */
package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welmerio.sdk.billing.common.SdkConfig;
import com.welmerio.sdk.billing.common.net.ServerUrls;
import com.welmerio.stubs.AppCenterStandIn;
import com.welmerio.stubs.PlatformStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game as the SDK meets it: an activity, the stand-ins running, and what the callbacks got. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Heartbeat period in seconds; PlatformStandIn serves it as the GAME_CENTER_HEART_BEAT value
     * "5s", and tests move the looper on by multiples of it.
     */
    static final int HEARTBEAT = 5;
    /**
     * Static, so each test in one JVM gets a new gameId (101, 102, ...) and with it a per-game
     * broadcast action of its own.
     */
    private static int lastGameId = 100;

    protected PlatformStandIn platform;
    protected AppCenterStandIn appCenter;
    protected Activity game;
    protected int gameId;
    protected final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void startGame() throws Exception {
        // Runs first, because static state left by an earlier test in the same JVM would otherwise
        // carry into this one.
        newProcess();
        // PlatformStandIn binds the fixed port 8087, so the previous test's stopPlatform must have
        // freed it.
        platform = new PlatformStandIn(HEARTBEAT, new byte[] {1, 2, 3});
        ServerUrls.BootAddress = platform.bootAddress();
        appCenter = new AppCenterStandIn(app(), platform);
        appCenter.user = "player1";
        appCenter.appUserId = "AU100";
        appCenter.ystenId = "YS100";
        appCenter.userId = 100;
        appCenter.deviceId = "DEV100";
        game = Robolectric.buildActivity(Activity.class).setup().get();
        gameId = ++lastGameId;
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** The SDK's static state as a new game process starts with it. */
    private static void newProcess() throws ReflectiveOperationException {
        for (String name : new String[] {"userReported", "heartbeatStarted", "exited", "httpDownloader"}) {
            Field field = GameInterface.class.getDeclaredField(name);
            field.setAccessible(true);
            // Boolean fields go back to false and every other listed field to null.
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
        SdkConfig.appUserId = "0";
        SdkConfig.deviceId = null;
        ServerUrls.allUrl = null;
        ServerUrls.queryUrl = null;
        ServerUrls.authUrl = "";
        ServerUrls.clientDownload = "";
        ServerUrls.clientMd5 = "";
    }

    /** Game.ini as an earlier start of this SDK version left it, so that this start keeps it. */
    static void gameIniOfAnEarlierStart(String text) throws IOException {
        File data = app().getFilesDir().getParentFile();
        new File(data, "res").mkdirs();
        Files.writeString(new File(data, "res/Game.ini").toPath(), text);
        // An empty marker file named after the SDK version; StartUpTest expects a first start to
        // create it.
        new File(data, "V3.2.5.31").createNewFile();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void start() {
        // Each result callback is kept as "code,appUserId", for example "0,AU100".
        GameInterface.initializeApp(game, gameId, "Game", "Provider", "400-100", (code, appUserId) -> results.add(code + "," + appUserId));
    }

    /** Starts the SDK with the app center installed, and lets it sign the player in. */
    void startAndSignIn() {
        AppCenterStandIn.install(app());
        start();
        assertTrue(appCenter.answer(awaitStarted()));
        await(() -> results.size() == 1);
    }

    Intent awaitStarted() {
        Intent[] started = new Intent[1];
        // Assigning inside the condition keeps the intent that was found, since
        // getNextStartedActivity takes it off the queue.
        await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    void send(Intent broadcast) {
        app().sendBroadcast(broadcast);
        idle();
    }

    List<String> records(String tag) {
        return platform.records("/logup/1/501/" + tag);
    }

    List<String> awaitRecords(String tag, int count) {
        await(() -> records(tag).size() == count);
        return records(tag);
    }

    /** Runs the main looper until the condition holds, checking it before each run. */
    static void await(BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds. Between checks the looper is idled and the thread
        // sleeps 10 ms, so work on other threads can post its results back.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            idle();
            sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock forward by that many seconds, running the delayed tasks that come
     * due.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
