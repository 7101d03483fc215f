/*
 * Logs tagged messages to logcat and, for tags mapped to a module, posts them over HTTP to a
 * service on the loopback address from a background HandlerThread. Class initialization builds the
 * one YLog instance, which starts the thread, binds a Handler to itself and reads the SENDLOG
 * switch from Game.ini in the res directory that FileHelper copies assets into. ni runs on the
 * caller's thread and only queues a Message, so the network work in handleMessage and
 * postLogToLocal runs off that thread in queue order. SdkConfig.context must be set before YLog is
 * first used, since the static initializer dereferences it.
 */
package com.welmerio.sdk.billing.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.welmerio.sdk.billing.common.SdkConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;

/**
 * Forwards tagged log messages to a local log service over HTTP,
 * posting them from a background handler thread.
 */
public class YLog implements Handler.Callback{
	private HandlerThread handlerThread;
	/**
	 * Static and assigned only in the constructor, so ni, which runs on callers' threads, reaches
	 * the one log thread through it.
	 */
	private static Handler handler;
	
	/**
	 * Starts true and is set only while the constructor reads Game.ini; ni checks it before each
	 * post.
	 */
	private static boolean allowed = true;
	
	/**
	 * Maps each posted tag to a module number, which is 501 for all six. The map is filled once,
	 * from the static tag strings as they are at construction.
	 */
	public static class Category {
        public static String GameSdkStart = "GameSdkStart";
        private int startModule = 501;

        public static String GameSdkActivite = "GameSdkActivite";
        private int activateModule = 501;

        public static String GameSdkBilling = "GameSdkBilling";
        private int billingModule = 501;

        public static String GameSdkCost = "GameSdkCost";
        private int costModule = 501;

        public static String GameSdkExit = "GameSdkExit";
        private int exitModule = 501;

        public static String GameSdkFreq = "GameSdkFreq";
        private int freqModule = 501;
        
        private HashMap<String, Integer> modules = new HashMap<String, Integer>();
        
        private Category() {
        	modules.put(GameSdkStart, startModule);
        	modules.put(GameSdkActivite, activateModule);
        	modules.put(GameSdkBilling, billingModule);
        	modules.put(GameSdkCost, costModule);
        	modules.put(GameSdkExit, exitModule);
        	modules.put(GameSdkFreq, freqModule);
        }
	}
	
	private static Category category;
	
	static {
		// the instance binds itself as callback of the log thread's handler
		new YLog();
		// The single Category is built once, during class initialization; ni reads its modules
		// map.
		category = new Category();
	}
	
	private YLog() {
		handlerThread = new HandlerThread("YstenGameLog");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), this);
		
		// read property
		String key = "SENDLOG"; // property key
		// The same res directory that FileHelper.copyAssetFile writes into, under the parent of
		// the app's files directory.
		String filePath = SdkConfig.context.getFilesDir().getParent()+"/res/"+"Game.ini";
		Properties prop = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filePath));
			prop.load(fis);
			// Only the first character of SENDLOG is checked: "1" enables posting and anything
			// else, an empty value too, disables it. If the file or the key is missing, or the
			// file is unreadable, posting stays enabled.
			String p = prop.getProperty(key, "1");
			if (p.startsWith("1")) {
				allowed = true;
			} else {
				allowed = false;
			}
			
			Log.d("YLog", "QOSASS_Allowed = " + allowed + ", p = " + p);
		} catch (FileNotFoundException e) {
			// default allowed
		} catch (IOException e) {
			// default allowed
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		
		Log.d("YLog", "init YstenLog");		
	}
	
	/**
	 * Makes one POST and returns 0 only when the first response line is exactly "0"; any other
	 * line, no line or an IOException (ClientProtocolException included) leaves -1. handleMessage
	 * ignores the result, so failed records are not retried.
	 */
	private static int postLogToLocal(int what, String tag, int module, String message) {
    	OutputStreamWriter out = null;
        BufferedReader bufReader = null;
	    HttpURLConnection urlConn = null;
	    
		int result = -1;
		// The loop body runs once; each break skips straight to the final return with -1.
		do {
			try {
				// http post
				final String url = "http://127.0.0.1:8087/logup/" + what + "/" + module + "/" + tag;
				
				// For what 1, module 501 and tag GameSdkStart, the request path is
				// /logup/1/501/GameSdkStart, and the record text is sent as the UTF-8 body.
				URL u = new URL(url);
			    urlConn = (HttpURLConnection)u.openConnection();
			    urlConn.setDoOutput(true);
			    urlConn.setDoInput(true);
			    // Limits only the connect phase, to 3000 ms.
			    urlConn.setConnectTimeout(3*1000);
			    urlConn.setRequestMethod("POST");

			    out = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
			    out.write(message);
			    out.flush();
			    			    
			    bufReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
			    String l = bufReader.readLine();
			    if ("0".equals(l)) {
			    	result = 0;
			    }			    
		    } catch (UnsupportedEncodingException e) {
		    	break;
		    } catch (ClientProtocolException e) {
		    	// Task will be abandoned
		    	break;
		    } catch (IOException e) {
		    	// Low level IO error
		    	break;
		    } finally {
		    	if (bufReader != null) {
		    		try {
		    			bufReader.close();
		    		} catch(IOException e) {
		    			// ignore
		    		}
		    	}
		    	
		    	if (out != null) {
		    		try {
		    			out.close();
		    		} catch (IOException e) {
		    			// ignore
		    		}
		    	}
		    	
		    	if (urlConn != null) {
		    		try {
		    			urlConn.disconnect();
		    		} catch (Exception e) {
		    			// ignore
		    		}
		    	}
		    }
	    } while (false);
			
		return result;
	}

	/**
	 * Always writes to logcat and always returns 0. A Message is queued only when posting is
	 * enabled and the tag has a module, such as GameSdkStart giving 501.
	 */
	public static int ni(String tag, String msg) {
		Log.i(tag, msg);
		
		Integer module;
        if(allowed && (module = category.modules.get(tag)) != null){
            // what is always 1 here. The module goes into both arg1 and the Bundle, and
            // handleMessage reads only the Bundle.
            Message m = Message.obtain(handler);
            m.what = 1;
            m.arg1 = module;
            Bundle data = new Bundle();
            data.putString("tag", tag);
            data.putInt("module", module);
            data.putString("msg", msg);
            m.setData(data);
            handler.sendMessage(m);
        }
        
		return 0;
	}

	@Override
	public boolean handleMessage(Message msg) {
        // Runs on the log thread. Only what values 0 to 4 are posted; other values are only
        // logged.
        int what = msg.what;
        Log.d("YLog", "get message:" + what);
        
        switch(what){
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        	// post log
        	Bundle b = msg.getData();
          	String tag = b.getString("tag");
            int module = b.getInt("module");
            String message = b.getString("msg");
                          
            Log.i("YLog", "what = " + msg.what +
                ", tag = " + tag + ", module = " + module +
                ", message = " + message);
			
			// post message
			postLogToLocal(what, tag, module, message);
            break;
        }

        // Returning false lets the Handler's own handleMessage run too, and a plain Handler does
        // nothing there.
        return false;
	}

}
