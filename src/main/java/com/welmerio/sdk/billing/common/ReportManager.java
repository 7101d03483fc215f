/*
 * Builds key=value report records for game session events (login, activation, purchase, cost,
 * exit, heartbeat and authorization) and hands each one to YLog.ni under a fixed tag. Each report
 * method stamps the current time, appends caller arguments together with the device and user
 * identifiers held in SdkConfig's static fields, and passes the joined string to sendLog. The
 * shared singleton holds no state of its own, so calls may come in any order and from any thread.
 * Whether a record goes beyond logcat depends on YLog's switch and on its tag being one of YLog's
 * module keys.
 */
package com.welmerio.sdk.billing.common;

import android.util.Log;

import com.welmerio.sdk.billing.utils.YLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportManager {
	private static final String TAG = ReportManager.class.getSimpleName();

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile ReportManager instance = null;

	/**
	 * The first check skips the lock once the instance exists; the second, made under the class
	 * lock, stops two racing threads from each creating one.
	 */
	public static ReportManager getInstance() {
		if (instance == null) {
			synchronized (ReportManager.class) {
				if (instance == null) {
					instance = new ReportManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter is shared between threads. The
	 * result is a 19-character, 24-hour timestamp in the device's default time zone; Locale.CHINA
	 * fixes only the digits and symbols used.
	 */
	private static String getCurrentTime() {
		long now = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date curDate = new Date(now);
		String dateStr = formatter.format(curDate);
		return dateStr;
	}

	/**
	 * The tag must be a key in YLog.Category.modules for the record to be posted. Otherwise YLog.ni
	 * only writes it to logcat.
	 */
	private static void sendLog(final String tag, final String msg) {
		Log.d(TAG, "sendLog: " + tag + ", " + msg);
		YLog.ni(tag, msg);
	}

	/**
	 * The tag strings must match YLog.Category's keys exactly, spelling included, or the record
	 * stays in logcat.
	 */
	private static String startTag = "GameSdkStart";
	// param: (gamekey, appuserid, usertype, userid, loginname, ip, ystenid, mac, deviceid)

	public void reportLogin(int gamekey, boolean usertype, String loginname) {
		String time = getCurrentTime();
		// The flag maps inversely: usertype true gives 0 and false gives 1.
		int user_type = 1;
		if (usertype) {
			user_type = 0;
		}

		// Pairs are joined with "&" and "=" and values are appended unescaped, with a null value
		// written as the text null. For example, gamekey 7 gives a record that starts with
		// time=..., then &gamekey=7&appuserid=... and so on.
		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("usertype").append("=").append(user_type).append("&");
		msg.append("userid").append("=").append(SdkConfig.userId)
				.append("&");
		msg.append("loginname").append("=").append(loginname).append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		// The last pair has no trailing "&", so the record ends with the device id.
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		sendLog(startTag, msg.toString());
	}

	/**
	 * Written "Activite", the same spelling as YLog.Category.GameSdkActivite, so the lookup in
	 * YLog.ni matches.
	 */
	private static String activateTag = "GameSdkActivite";

	// param:(gamekey, appuserid,ip，ystenid，mac，deviceid)
	public void reportActivate(int gamekey) {
		// Activation carries no usertype, userid or loginname, only the game key, time and device
		// identifiers.
		String time = getCurrentTime();
		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		sendLog(activateTag, msg.toString());
	}

	private static String billingTag = "GameSdkBilling";

	// param: (gamekey, productkey, appuserid, usertype, userid, loginname, ip, ystenid, mac, deviceid)
	public void reportPay(int gamekey, String productkey, boolean usertype,
			String loginname) {
		String time = getCurrentTime();
		int user_type = 1;
		if (usertype) {
			user_type = 0;
		}

		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		// productkey goes right after gamekey and before the user fields.
		msg.append("productkey").append("=").append(productkey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("usertype").append("=").append(user_type).append("&");
		msg.append("userid").append("=").append(SdkConfig.userId)
				.append("&");
		msg.append("loginname").append("=").append(loginname).append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		sendLog(billingTag, msg.toString());
	}

	private static String costTag = "GameSdkCost";

	// param: (gamekey, appuserid, usertype, userid, loginname, cost, ip, ystenid, mac, deviceid)
	public void reportCost(int gamekey, boolean usertype, String loginname,
			int cost) {
		String time = getCurrentTime();
		int user_type = 1;
		if (usertype) {
			user_type = 0;
		}

		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("usertype").append("=").append(user_type).append("&");
		msg.append("userid").append("=").append(SdkConfig.userId)
				.append("&");
		msg.append("loginname").append("=").append(loginname).append("&");
		// cost goes between loginname and ip; it is an int and is written as its decimal text.
		msg.append("cost").append("=").append(cost).append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		sendLog(costTag, msg.toString());
	}

	// param:(gamekey, appuserid, usertype, userid, loginname, ip, ystenid, mac, deviceid)
	private static String exitTag = "GameSdkExit";

	public void reportExit(int gamekey, boolean usertype, String loginname) {
		String time = getCurrentTime();
		int user_type = 1;
		if (usertype) {
			user_type = 0;
		}

		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("usertype").append("=").append(user_type).append("&");
		msg.append("userid").append("=").append(SdkConfig.userId)
				.append("&");
		msg.append("loginname").append("=").append(loginname).append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		sendLog(exitTag, msg.toString());
	}

	// param: (gamekey, appuserid, usertype, userid, loginname, ip, ystenid, mac, deviceid)
	private static String freqTag = "GameSdkFreq";

	/**
	 * Heartbeats carry the same fields as login and exit; only the tag differs.
	 */
	public void reportHeartbeat(int gamekey, boolean usertype, String loginname) {
		String time = getCurrentTime();
		int user_type = 1;
		if (usertype) {
			user_type = 0;
		}

		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("usertype").append("=").append(user_type).append("&");
		msg.append("userid").append("=").append(SdkConfig.userId)
				.append("&");
		msg.append("loginname").append("=").append(loginname).append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		sendLog(freqTag, msg.toString());
	}

	// param: (result, gamekey, appuserid, ip, ystenid, mac, deviceid)
	private static String authTag = "GameSdkMonth";

	public void reportAuth(int gamekey, boolean result) {
		String time = getCurrentTime();
		// As with usertype, success gives 0 and failure gives 1.
		int authresult = 1;
		if (result) {
			authresult = 0;
		}
		StringBuilder msg = new StringBuilder();
		msg.append("time").append("=").append(time).append("&");
		msg.append("result").append("=").append(authresult).append("&");
		msg.append("gamekey").append("=").append(gamekey).append("&");
		msg.append("appuserid").append("=").append(SdkConfig.appUserId)
				.append("&");
		msg.append("ip").append("=").append(SdkConfig.ip).append("&");
		msg.append("ystenid").append("=").append(SdkConfig.ystenId)
				.append("&");
		msg.append("mac").append("=").append(SdkConfig.ethMac).append("&");
		msg.append("deviceid").append("=").append(SdkConfig.deviceId);

		// GameSdkMonth is not among the keys YLog.Category puts in its modules map, so YLog.ni
		// only writes this record to logcat.
		sendLog(authTag, msg.toString());
	}
}
