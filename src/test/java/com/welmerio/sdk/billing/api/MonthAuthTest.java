/*
 * Checks monthAuth. With a signed-in device, the platform's answer decides between codes 1 and 0.
 * Without a usable answer, the SDK gives its own codes -1, 1, 2 and 3.
 */
package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welmerio.sdk.billing.common.net.ServerUrls;
import com.welmerio.stubs.AppCenterStandIn;
import com.welmerio.stubs.PlatformStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MonthAuthTest extends SdkTestBase {
    final List<String> answers = new CopyOnWriteArrayList<>();
    final GameInterface.IAuthCallback callback = (code, message) -> answers.add(code + "," + message);

    /**
     * Waits for exactly the next answer after the call and returns it.
     */
    private String auth() {
        int before = answers.size();
        GameInterface.monthAuth(app(), callback);
        await(() -> answers.size() > before);
        return answers.get(before);
    }

    @Test
    public void entitlementIsWhatThePlatformAnswersForTheDevice() {
        startAndSignIn();
        assertEquals("1,未订购包月", auth());
        // Granting the signed-in device's id turns the answer from 1 into 0.
        platform.grant("DEV100");
        assertEquals("0,包月权益有效", auth());
        // reported to logcat only: YLog forwards no GameSdkMonth records
        assertEquals(2, ShadowLog.getLogsForTag("GameSdkMonth").size());
        assertTrue(ShadowLog.getLogsForTag("GameSdkMonth").get(1).msg.contains("result=0&gamekey=" + gameId + "&appuserid=AU100&"));
        // The pause lets any record that would be sent reach the log service before checking that
        // none did.
        sleep(300);
        assertTrue(records("GameSdkMonth").isEmpty());
    }

    @Test
    public void withoutAnAnswerTheSdkGivesItsOwnCodes() {
        // Neither of these calls may answer, as the total of 4 at the end shows.
        GameInterface.monthAuth(app(), null);
        GameInterface.monthAuth(app(), "", callback);
        AppCenterStandIn.install(app());
        start();
        Intent home = awaitStarted();
        // The app center is installed but has not answered yet, so no device id is known and the
        // code is -1.
        assertEquals("-1,设备号或鉴权地址为空", auth());

        appCenter.answer(home);
        await(() -> results.size() == 1);
        ServerUrls.authUrl = PlatformStandIn.BASE + "/missing";
        assertEquals("2,无返回数据", auth());
        ServerUrls.authUrl = platform.bootAddress();
        // The boot address answers, but not with an auth result, so parsing fails.
        assertEquals("3,结果解析失败", auth());
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("1,网络不可用", auth());
        assertEquals(4, answers.size());
    }
}
