/*
 * Runs the example start end to end under Robolectric: PlatformStandIn serves the SDK's requests,
 * and AppCenterStandIn, marked installed, answers the activities the SDK starts. The launcher
 * activity is built and the main looper is advanced by the splash delay. The activity the splash
 * started is then built as the game. The main looper is pumped while the loading dialog shows,
 * with each newly started intent offered to the app center, and the log service's records are
 * printed at the end; the platform is stopped even if a step throws.
 */
package com.welmerio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.welmerio.sdk.billing.common.net.ServerUrls;
import com.welmerio.stubs.AppCenterStandIn;
import com.welmerio.stubs.PlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see the README): the box's launcher opens the splash screen, which opens the example
 * game after 3 s; the game starts the SDK against the stand-ins, and the app center signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        PlatformStandIn platform = new PlatformStandIn(60, "app center".getBytes(StandardCharsets.UTF_8));
        try {
            // Set before any activity is built, so the SDK's start-up requests go to
            // PlatformStandIn.
            ServerUrls.BootAddress = platform.bootAddress();
            Application app = RuntimeEnvironment.getApplication();
            // Marks the app center package as installed, so the SDK opens it rather than
            // downloading it.
            AppCenterStandIn.install(app);
            AppCenterStandIn appCenter = new AppCenterStandIn(app, platform);
            appCenter.user = "player";
            appCenter.appUserId = "10086";
            appCenter.ystenId = "YS10086";
            appCenter.userId = 10086;
            appCenter.deviceId = "DEV10086";

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The first launcher activity of the app's own package is taken as the splash screen.
            ResolveInfo splash = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            launcher.setClassName(app, splash.activityInfo.name);
            Robolectric.buildActivity(Class.forName(splash.activityInfo.name).asSubclass(Activity.class), launcher).setup();
            // Three seconds of main-looper time let the splash's delayed start run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            Intent game = shadowOf(app).getNextStartedActivity();
            System.out.println("splash opened " + game.getComponent().getClassName());
            Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();

            Dialog loading = ShadowDialog.getLatestDialog();
            // At most 600 rounds of about 50 ms, some 30 s, so a dialog that never closes cannot
            // hang the run.
            for (int i = 0; i < 600 && loading.isShowing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Drains every intent started since the last round; answer tells whether the app
                // center took it.
                for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println((appCenter.answer(started) ? "app center answers " : "started ") + started);
                }
                Thread.sleep(50);
            }
            System.out.println("log service got: " + platform.records("/logup/1/501/GameSdkActivite")
                    + " " + platform.records("/logup/1/501/GameSdkStart"));
        } finally {
            platform.stop();
        }
    }
}
