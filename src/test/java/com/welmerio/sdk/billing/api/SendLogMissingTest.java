package com.welmerio.sdk.billing.api;

import org.junit.Test;

/** A JVM of its own: YLog reads SENDLOG once, when it is first used. */
public class SendLogMissingTest extends SdkTestBase {

    @Test
    public void withoutSendLogInGameIniRecordsArePosted() throws Exception {
        // A Game.ini with no SENDLOG line still posts records.
        gameIniOfAnEarlierStart("OTHER=0\n");

        startAndSignIn();
        awaitRecords("GameSdkStart", 1);
    }
}
