/*
 * Turns JSON replies from the billing server into result maps, and applies the boot-config reply
 * by writing new order and inquiry URLs into ConnectPost's static fields. Both parsers strip a
 * leading byte order mark first and swallow JSONException, so bad input gives a partial map or
 * false instead of an exception. It also builds a fixed sample reply and can write JSON to
 * external storage.
 */
package com.welmerio.sdk.billing.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {

    /**
     * These are fixed sample values; time is stored as the integer 30, while the rest are strings.
     */
    public static JSONObject createJson() {
        JSONObject orderRequest = new JSONObject();
        try {
            orderRequest.put("result", "404");
            orderRequest.put("message", "which cause error");
            orderRequest.put("sequenceId", "12345678");
            orderRequest.put("time", 30);

        } catch (JSONException e) {
        }

        return orderRequest;
    }

    public static void writeJsonToSdcard(JSONObject json) {
        File file = new File(Environment.getExternalStorageDirectory()
                + File.separator + "json" + File.separator + "json" + ".txt");

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs(); // 创建文件夹
        }
        // The directory is checked again to log a failed mkdirs. The write is still attempted, and
        // its FileNotFoundException is ignored.
        if (!file.getParentFile().exists()) {
            Log.i("error", "error");
        }
        PrintStream out = null;
        try {
            out = new PrintStream(new FileOutputStream(file));
            out.print(json.toString());
        } catch (FileNotFoundException e) {
        } finally {
            if (out != null) {
                out.close(); // 关闭输出流，释放系统资源
            }
        }
    }

    /**
     * Entries are added in order, so a missing key stops filling the map at that point: if
     * interval is absent, the map holds result, message, sequenceId and time. getString turns
     * numbers into text, so "time": 30 is stored as "30". With parseMessage true, only result and
     * message are read.
     */
    public static Map<String, Object> parseJSONString(String jsonString,
                                                      boolean parseMessage) {
        jsonString = removeBOM(jsonString);
        Map<String, Object> resultMap = new HashMap<String, Object>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            resultMap.put("result", jsonObject.getString("result"));
            resultMap.put("message", jsonObject.getString("message"));

            if (!parseMessage) {
                resultMap.put("sequenceId", jsonObject.getString("sequenceId"));
                resultMap.put("time", jsonObject.getString("time"));
                resultMap.put("interval", jsonObject.getString("interval"));
            }

        } catch (JSONException e) {

        }

        return resultMap;

    }

    /**
     * Returns true only for resultCode "111", even when no sysConfig entry matches. If a
     * JSONException occurs partway, URLs already updated stay changed while false is returned.
     */
    public static boolean parseAllAddressJSONString(String jsonString) {
        boolean status = false;
        jsonString = removeBOM(jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            String resultCode = jsonObject.getString("resultCode");
            if ("111".equals(resultCode)) {
                JSONArray array = jsonObject.getJSONArray("sysConfig");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if ("GAME_ORDER".equals(object.getString("key"))) {
                        ConnectPost.orderHttp = appendQuery(object.getString("text"));

                    } else if ("GAME_ORDER_QUERY".equals(object.getString("key"))) {
                        ConnectPost.resultHttp = appendQuery(object.getString("text"));

                    }

                }
                status = true;

            } else {
                Log.i("ParseJson", "get address error use default");
            }

        } catch (JSONException e) {

        }

        return status;

    }

    /**
     * Ensures a trailing '?', so ".../order" becomes ".../order?" and ".../order?" is kept as it
     * is.
     */
    private static String appendQuery(String text) {
        if (text.endsWith("?")) {
            return text;
        }
        return text + "?";
    }


    public static final String removeBOM(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        // Only one leading U+FEFF character is removed; null and empty input were already returned
        // unchanged above.
        if (data.startsWith("\ufeff")) {
            return data.substring(1);
        } else {
            return data;
        }
    }

}
