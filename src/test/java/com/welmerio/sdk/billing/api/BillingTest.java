/*
 * Drives item and month purchases through the app center's payment activity. The SDK starts the
 * activity with the order's details. AppCenterStandIn answers with an order, and the first
 * callback reports its sequence id with code 2. The SDK then queries the platform until the order
 * is paid (0), times out (1) or cannot be queried (3). Answers broadcast on the game's actions
 * follow the same codes, and a paid item order is recorded under GameSdkBilling.
 */
package com.welmerio.sdk.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.welmerio.sdk.billing.common.net.ServerUrls;
import com.welmerio.stubs.PlatformStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BillingTest extends SdkTestBase {
    static final ComponentName PAYMENT = new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.Payment");

    /**
     * The list accepts adds from other threads while await reads it.
     */
    final List<String> paid = new CopyOnWriteArrayList<>();
    /**
     * Each item answer is kept as code,index,extra; the month one below is kept as
     * code,sequenceId,extra.
     */
    final GameInterface.IPayCallback itemCallback = (code, index, extra) -> paid.add(code + "," + index + "," + extra);
    final GameInterface.IMonthPayback monthCallback = (code, sequenceId, extra) -> paid.add(code + "," + sequenceId + "," + extra);

    private Intent buy(String fee) {
        GameInterface.doBilling(game, false, "Sword", "IDX1", fee, 2, "ext1", "sign1", itemCallback);
        // Null when the SDK starts no activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The app center's answer: an order, whose sequence id the first callback tells. */
    private String ordered(Intent payment, String prefix) {
        appCenter.answer(payment);
        await(() -> !paid.isEmpty());
        assertTrue(paid.get(0), paid.get(0).startsWith(prefix));
        // The sequence id follows the last |, e.g. 2,IDX1,ext1|S1 gives S1.
        return paid.get(0).substring(paid.get(0).lastIndexOf('|') + 1);
    }

    @Test
    public void itemPurchaseEndsInZeroOnceTheOrderIsPaid() {
        startAndSignIn();
        Intent payment = buy("6.00");
        assertEquals(PAYMENT, payment.getComponent());
        assertEquals("com.ysten.gamecenterclient", payment.getAction());
        Bundle extras = payment.getExtras();
        assertTrue(extras.getBoolean("fromBilling"));
        // Every purchase argument, together with the game's details from start-up, is passed as an
        // extra.
        assertEquals("Sword|IDX1|6.00|2|ext1|sign1|Game|" + gameId + "|Provider|400-100",
                String.join("|", extras.getString("billingName"), extras.getString("billingIndex"), extras.getString("billingFee"),
                        "" + extras.getInt("billingCount"), extras.getString("extStr"), extras.getString("signString"),
                        extras.getString("gameName"), "" + extras.getInt("gameId"), extras.getString("provider"), extras.getString("serviceTel")));

        String sequenceId = ordered(payment, "2,IDX1,ext1|");
        // From here on, the platform's order query answers paid.
        platform.markPaid(sequenceId);
        await(() -> paid.size() == 2);
        assertEquals("0,IDX1,ext1|" + sequenceId, paid.get(1));
        // time= is followed by 19 characters of digits, dashes, colons and spaces; the signed-in
        // user's ids and name come after it.
        assertTrue(awaitRecords("GameSdkBilling", 1).get(0).matches(
                "time=[-: 0-9]{19}&gamekey=" + gameId + "&productkey=IDX1&appuserid=AU100&usertype=1&userid=100&loginname=player1&.*"));
        // A further 2.5 s brings no second answer, so the paid result is given once.
        sleep(2500);
        assertEquals(2, paid.size());
    }

    @Test
    public void itemOrderNeverPaidTimesOutAndAnUnusableQueryGivesThree() {
        startAndSignIn();
        String sequenceId = ordered(buy("6.00"), "2,IDX1,ext1|");
        await(() -> paid.size() == 2);
        // An order that is never paid gives code 1, a fixed message and the sequence id.
        assertEquals("1,IDX1,ext1|支付超时" + sequenceId, paid.get(1));

        paid.clear();
        appCenter.times = 1;
        // A query address that PlatformStandIn does not serve leaves the order unverifiable, which
        // gives code 3.
        ServerUrls.queryUrl = PlatformStandIn.BASE + "/missing";
        sequenceId = ordered(buy("6.00"), "2,IDX1,ext1|");
        await(() -> paid.size() == 3);
        assertEquals("3,IDX1,ext1|网络连接失败,订单号" + sequenceId + "无法查询", paid.get(1));
    }

    @Test
    public void itemAnswersWithTheResultInlineOrFailedAreGivenAsTheyCome() {
        startAndSignIn();
        buy("6.00");
        // Item answers arrive on an action ending in the game id; the month action inserts .month
        // before it.
        String action = "com.ysten.gamecenter.broadcast." + gameId;
        send(new Intent(action).putExtra("result", 2).putExtra("sequenceId", "S1").putExtra("extra", "ext1")
                .putExtra("queryData", "{\"result\":\"ORD-000\",\"message\":\"ok\"}"));
        send(new Intent(action).putExtra("result", 2).putExtra("sequenceId", "S2").putExtra("extra", "ext1")
                .putExtra("queryData", "{\"result\":\"\",\"message\":\"\"}"));
        send(new Intent(action).putExtra("result", -1).putExtra("sequenceId", "S3").putExtra("extra", "ext1"));
        send(new Intent(action).putExtra("result", 7));
        // Result 2 is first reported as given. A non-empty result in queryData then gives 0, and
        // an empty one gives 3. Result -1 passes through, and 7 without a sequence id gives a null
        // index and a fixed message.
        assertEquals(List.of("2,IDX1,ext1|S1", "0,IDX1,ext1|S1", "2,IDX1,ext1|S2", "3,IDX1,ext1|网络连接失败,订单号S2无法查询",
                "-1,IDX1,ext1|S3", "7,null,ext1|订单未生成"), paid);
        assertTrue(awaitRecords("GameSdkBilling", 1).get(0).contains("&productkey=IDX1&"));
    }

    @Test
    public void feeThatIsNotANumberGivesSixAndStartsNoPayment() {
        // A fee that does not parse as a number is refused with code 6 before any activity starts.
        assertNull(buy("six"));
        assertEquals(List.of("6,IDX1,ext1|参数错误"), paid);
    }

    @Test
    public void anonymousPlayerWhoGaveATelephoneIsShownTheAppCenterOncePaid() {
        // An anonymous player who gave a telephone number is sent to the app center home once
        // paid, and the record shows usertype=0 with an empty login name.
        appCenter.anonymous = true;
        appCenter.telephone = "13800000000";
        startAndSignIn();
        String sequenceId = ordered(buy("1"), "2,IDX1,ext1|");
        platform.markPaid(sequenceId);
        Intent home = awaitStarted();
        assertEquals(StartUpTest.APP_CENTER_HOME, home.getComponent());
        assertTrue(home.getBooleanExtra("isSuccess", false));
        assertEquals("13800000000", home.getStringExtra("telephone"));
        assertTrue(awaitRecords("GameSdkBilling", 1).get(0).contains("&usertype=0&userid=100&loginname=&"));
    }

    @Test
    public void monthPurchaseEndsInZeroOnceTheOrderIsPaid() {
        appCenter.anonymous = true;
        startAndSignIn();
        GameInterface.doMonthBilling(game, "M-IDX", monthCallback);
        Intent payment = shadowOf(app()).getNextStartedActivity();
        assertEquals(PAYMENT, payment.getComponent());
        assertEquals("com.ysten.gamecenterclient", payment.getAction());
        Bundle extras = payment.getExtras();
        // Month purchases carry fromMonthBilling and an empty productId, and the index travels as
        // extStr.
        assertTrue(extras.getBoolean("fromMonthBilling"));
        assertEquals("Game|" + gameId + "|Provider|400-100||M-IDX",
                String.join("|", extras.getString("gameName"), "" + extras.getInt("gameId"), extras.getString("provider"),
                        extras.getString("serviceTel"), extras.getString("productId"), extras.getString("extStr")));

        String sequenceId = ordered(payment, "2,");
        // The first month answer carries the sequence id both as its second field and after the |.
        assertEquals("2," + sequenceId + ",M-IDX|" + sequenceId, paid.get(0));
        platform.markPaid(sequenceId);
        await(() -> paid.size() == 2);
        // The paid month answer appends a fixed text to the sequence id.
        assertEquals("0," + sequenceId + ",M-IDX|" + sequenceId + "支付成功", paid.get(1));
        assertTrue(awaitRecords("GameSdkBilling", 1).get(0).contains("&productkey=M-IDX&"));
    }

    @Test
    public void monthPurchaseWithoutCallbackOrActivityStartsNothingAndItsOtherAnswersAreGiven() {
        // A null activity or a null callback makes doMonthBilling start nothing.
        GameInterface.doMonthBilling(null, "M-IDX", monthCallback);
        GameInterface.doMonthBilling(game, "GAME", "P1", "M-IDX", null);
        assertNull(shadowOf(app()).getNextStartedActivity());

        startAndSignIn();
        appCenter.times = 2;
        GameInterface.doMonthBilling(game, "GAME", "P1", "M-IDX", monthCallback);
        String sequenceId = ordered(shadowOf(app()).getNextStartedActivity(), "2,");
        await(() -> paid.size() == 2);
        // A month order that is never paid times out with code 1, as an item order does.
        assertEquals("1," + sequenceId + ",M-IDX|支付超时" + sequenceId, paid.get(1));

        String action = "com.ysten.gamecenter.broadcast.month." + gameId;
        send(new Intent(action).putExtra("result", 2).putExtra("sequenceId", "S4").putExtra("extra", "M-IDX")
                .putExtra("queryData", "{\"result\":\"0\",\"message\":\"ok\"}"));
        send(new Intent(action).putExtra("result", -1).putExtra("sequenceId", "S5").putExtra("extra", "M-IDX"));
        send(new Intent(action).putExtra("result", 7));
        // Month broadcasts follow the item rules, with the sequence id as the second field. Result
        // 0 in queryData gives 0, -1 passes through, and 7 gives an empty sequence id.
        assertEquals(List.of("2,S4,M-IDX|S4", "0,S4,M-IDX|S4支付成功", "-1,S5,M-IDX|S5", "7,,M-IDX|订单未生成"), paid.subList(2, 6));
    }
}
