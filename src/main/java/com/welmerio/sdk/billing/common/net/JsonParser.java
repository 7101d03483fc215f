/*
 * Turns server JSON replies into values the SDK uses. parseMap copies reply fields into a map and
 * returns it. parseAll reads the sysConfig array and writes each recognised entry into a static
 * field of ServerUrls, so those fields hold defaults until it succeeds. Both strip a leading
 * byte-order mark through removeBOM before parsing, so the text handed to JSONObject starts at its
 * first real character.
 */
package com.welmerio.sdk.billing.common.net;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Any JSONException, such as a missing key, is swallowed, so the map holds only the keys read
	 * before the failure. For example, with bSchedule false and no "time" key, the map has result,
	 * message and sequenceId. Text that does not parse gives an empty map.
	 */
	public static Map<String, Object>  parseMap(String jsonstring,boolean bSchedule){
		jsonstring=removeBOM(jsonstring);
    	JSONObject jsonObject;
		String result = null;
		String message=null;
		String sequenceId = null;
		String time = null;
		String interval = null;
		Map<String, Object> map=new HashMap<String, Object>();
		try {
			jsonObject = new JSONObject(jsonstring);
			result=jsonObject.getString("result");
			map.put("result", result);
			message=jsonObject.getString("message");
			map.put("message", message);
			if(bSchedule){
				
			}else{
				sequenceId=jsonObject.getString("sequenceId");
				map.put("sequenceId", sequenceId);
				time = jsonObject.getString("time");
				map.put("time", time);
				interval = jsonObject.getString("interval");
				map.put("interval", interval);
			}
			
		} catch (JSONException e) {
		}
		
		return map;
	}
	

	/**
	 * Returns true only when result is "ORD-000" and every sysConfig entry parsed. Unknown keys
	 * are skipped, and fields whose keys are absent keep their old values. A bad entry returns
	 * false, but fields set by earlier entries stay changed.
	 */
	public static boolean parseAll(String jsonstring){
		jsonstring=removeBOM(jsonstring);
		
    	JSONObject jsonObject;
		String key = null;
		try {
			jsonObject = new JSONObject(jsonstring);
			key=jsonObject.getString("result");
			if("ORD-000".equals(key)){
				JSONArray array=jsonObject.getJSONArray("sysConfig");
				int len=array.length();
				JSONObject obj;
				for(int i=0;i<len;i++){
					obj=array.getJSONObject(i);
					key=obj.getString("key");
					
					if("GAME_CENTER_VER".equals(key)){
						ServerUrls.clientVersion=obj.getString("value");
					}else if("GAME_CENTER_URL".equals(key)){
						ServerUrls.clientDownload=obj.getString("value");
					}else if("GAME_CENTER_HEART_BEAT".equals(key)){
						// A value of "30s" becomes 30, and text that does not parse becomes 0.
						ServerUrls.clientFreq=parseHeartBeatFrequency(obj.getString("value"));
					}else if("GAME_ORDER_QUERY_NEW".equals(key)){
						ServerUrls.queryUrl=obj.getString("value");
					}else if("GAME_APK_MD5".equals(key)){
						ServerUrls.clientMd5=obj.getString("value");
					}else if("GAME_INQUIRY_URL".equals(key)){
						ServerUrls.authUrl=obj.getString("value");
					}
					
				}
			}else{
				Log.i("ParseJson","get address error ："+ jsonObject.getString("result"));
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
		
		return true;
	}
	
    /**
     * Null and empty strings come back unchanged. Only one leading U+FEFF is removed.
     */
    public static final String removeBOM(String str) {
        if(TextUtils.isEmpty(str)) return str;
        String BOM = "\uFEFF";
        if(str.startsWith(BOM)) {
            return str.substring(1);
        }
        return str;
    }

    /**
     * Drops one trailing "s", then parses an int. For example, "45s" gives 45, while "1m" gives 0
     * because parseInt throws.
     */
    private static int parseHeartBeatFrequency(String freqStr) {
        if (freqStr.endsWith("s")) {
            freqStr = freqStr.substring(0, freqStr.length() - 1);
        }
        try {
            return Integer.parseInt(freqStr);
        } catch (Exception e) {
            return 0;
        }
    }

}
