package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** A JVM of its own: YLog reads SENDLOG once, when it is first used. */
public class SendLogOffTest extends SdkTestBase {

    @Test
    public void withSendLogOffRecordsGoToLogcatOnly() throws Exception {
        gameIniOfAnEarlierStart("SENDLOG=0\n");

        startAndSignIn();
        await(() -> ShadowLog.getLogsForTag("GameSdkStart").size() == 1);
        // Time for any post to arrive; recordCount counts posts to every path.
        sleep(500);
        assertEquals(0, platform.recordCount());
    }
}
