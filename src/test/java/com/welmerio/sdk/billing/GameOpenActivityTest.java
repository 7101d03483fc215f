/*
 * Checks the splash screen that the package's launcher opens. It must be full screen, show the
 * start drawable and start nothing before 3 s. At 3 s it must start the activity named by the
 * g_class_name string and finish itself.
 */
package com.welmerio.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameOpenActivityTest {

    @Test
    public void splashGoesFullScreenThenOpensTheNamedGameAfterThreeSeconds() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Exactly one launcher activity must be declared, and it is taken as the splash.
        assertEquals(1, found.size());
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        GameOpenActivity splash = (GameOpenActivity) Robolectric
                .buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(GameOpenActivity.class), launcher)
                .setup().get();

        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup content = splash.findViewById(android.R.id.content);
        // getCreatedFromResId tells which drawable the first content view's background came from.
        assertEquals(R.drawable.ysten_start,
                shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());

        // 2800 ms here plus the 200 ms below put the two checks on either side of the 3 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent game = shadowOf(splash).getNextStartedActivity();
        // The class to open is read from a string resource, so the test compares against that
        // resource.
        assertEquals(splash.getString(R.string.g_class_name), game.getComponent().getClassName());
        // Opening the game must also finish the splash.
        assertTrue(splash.isFinishing());
    }
}
