package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** A JVM of its own: YLog reads SENDLOG once, when it is first used. */
public class SendLogOffTest extends SdkTestBase {

    @Test
    public void withSendLogOffRecordsGoToLogcatOnly() throws Exception {
        File data = app().getFilesDir().getParentFile();
        new File(data, "res").mkdirs();
        Files.writeString(new File(data, "res/Game.ini").toPath(), "SENDLOG=0\n");
        new File(data, "V3.2.5.31").createNewFile();

        startAndSignIn();
        await(() -> ShadowLog.getLogsForTag("GameSdkStart").size() == 1);
        sleep(500);
        assertEquals(0, platform.recordCount());
    }
}
