/*
 * STAND-IN, not the real thing: the box's app center (package com.istv.appcenter), with its
 * sign-in and payment screens, a sign-in and billing service that is not rebuilt here. It answers
 * the intents that the SDK starts with the broadcasts that the SDK registers for: it signs in the
 * account that its caller gives it, and answers each payment as an order generated and unpaid,
 * registered unpaid at the platform stand-in. Under Robolectric it is handed the started intents.
 */
package com.welmerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.UUID;

public class AppCenterStandIn {
    public static final String PACKAGE = "com.istv.appcenter";

    private final Context context;
    private final PlatformStandIn platform;

    /** The account that the sign-in screen signs in. */
    public boolean anonymous;
    public String user;
    public String appUserId;
    public String ystenId;
    public long userId;
    public String deviceId;
    /** A telephone number that an anonymous player gives when paying, or null. */
    public String telephone;

    /** How often and how many seconds apart the SDK is told to ask the order query. */
    public int times = 3;
    public int interval = 1;

    public AppCenterStandIn(Context context, PlatformStandIn platform) {
        this.context = context;
        this.platform = platform;
    }

    /** Makes the package manager know the app center's package. */
    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Answers an intent started for the app center; false if the intent is not for it. */
    public boolean answer(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !PACKAGE.equals(component.getPackageName())) {
            return false;
        }
        int gameId = intent.getIntExtra("gameId", 0);
        if (intent.getBooleanExtra("sdkStart", false)) {
            context.sendBroadcast(new Intent("com.ysten.gamecenter.broadcast")
                    .putExtra("isAnonymous", anonymous)
                    .putExtra("user", user)
                    .putExtra("appuserid", appUserId)
                    .putExtra("ystenid", ystenId)
                    .putExtra("userid", userId)
                    .putExtra("deviceid", deviceId));
        } else if (intent.getBooleanExtra("fromBilling", false)) {
            context.sendBroadcast(newOrder("com.ysten.gamecenter.broadcast." + gameId, intent));
        } else if (intent.getBooleanExtra("fromMonthBilling", false)) {
            context.sendBroadcast(newOrder("com.ysten.gamecenter.broadcast.month." + gameId, intent));
        }
        return true;
    }

    private Intent newOrder(String action, Intent payment) {
        String sequenceId = UUID.randomUUID().toString().replace("-", "");
        platform.registerOrder(sequenceId);
        Intent answer = new Intent(action)
                .putExtra("result", 2)
                .putExtra("sequenceId", sequenceId)
                .putExtra("extra", payment.getStringExtra("extStr"))
                .putExtra("times", times)
                .putExtra("interval", interval);
        if (anonymous && telephone != null) {
            answer.putExtra("telephoneNum", telephone);
        }
        return answer;
    }
}
