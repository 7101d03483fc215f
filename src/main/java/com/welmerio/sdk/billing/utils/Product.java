/*
 * Reads the device's network identity: the first non-loopback IPv4 address, the Ethernet MAC and
 * the Wi-Fi MAC. The Ethernet MAC comes through a chain of fallbacks: a sysfs file, parsed
 * ifconfig output, interface enumeration, then a fixed default. Reading the Wi-Fi MAC may briefly
 * switch Wi-Fi on. All methods are static, and the only shared state is the static macAddress
 * field written by getMac2. getEth0Mac ties the Ethernet readers together, and getMac(Context) is
 * a logging wrapper over getWifiMac.
 */
package com.welmerio.sdk.billing.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class Product {
	
	public static final String TAG="Product";
	
	
	/**
	 * Walks every interface and its addresses in enumeration order and returns the first address
	 * that is not loopback and whose text form is IPv4. Returns an empty string when none matches
	 * or enumeration throws SocketException.
	 */
	public static String getIP(){
		try {  
		    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();  
		    while (en.hasMoreElements()) {  
		        NetworkInterface intf = en.nextElement();  
		        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();  
		        while (enumIpAddr.hasMoreElements()) {  
		            InetAddress inetAddress = enumIpAddr.nextElement();  
		            if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {  
		            	return inetAddress.getHostAddress(); 
		            }  
		        }  
		    }  
		} catch (SocketException ex) {  
		    
		}  
		return "";
	}
	
	/**
	 * True only when the path exists; any exception raised by the check, such as a security error,
	 * yields false.
	 */
	public static boolean isSpecialVideoForAmlogic() {
		boolean exists = false;
		try {
			File file = new File("/sys/class/video/axis");
			if (file.exists()) {
				exists = true;
			}
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}
	

	/**
	 * Returns null instead of throwing so that getEth0Mac moves on to its next source.
	 */
	private static String readEth0MacFile() {
        try {
            return readFirstLine("/sys/class/net/eth0/address"); 
        } catch (IOException ex) {
            Log.e(TAG, "IO Exception when getting ethernet mac address"
                    + " for Device Info screen",
                    ex);
            return null;
        }
    }

    /**
     * Returns the first line without its terminator, or null for an empty file; the finally block
     * closes the reader even when readLine throws.
     */
    private static String readFirstLine(String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName), 256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }
    
	/**
     * 获得以太网接口的MAC地址
     */
	public static String getEth0Mac(Context context) {
		 // Each later source is tried only when the earlier one produced null, so an empty first
		 // line read from the sysfs file is accepted and ends the chain.
		 String macAddress = readEth0MacFile() ;
	     if (macAddress == null) {//通过读文件的方式获取无效，继续用之前的方式
	        macAddress = getMac();
	     }
	     if(macAddress==null){//若还无效则遍历系统的网络接口，按名字取eth0的MAC地址
	    	 macAddress = getMac2();
	     }
	     if(macAddress==null){//若还是无效则采用默认提供的
	    	 macAddress = "00:00:00:00:00:00";
	     }
	     Log.d(TAG, "mac:" + macAddress);
		 // Trimming strips surrounding whitespace left by any source, for example text after the
		 // address parsed from command output.
		 return macAddress.trim();
	}

	 public static String getWifiMac(Context context) {
        Log.d(TAG, "start to get wifi mac");
		String result = getWifiMacSync(context);
        Log.d(TAG, "end get wifi mac : " + result);
        return result != null ? result.trim() : result;
	}

    private static String readConnectionMac(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    private static String getWifiMacSync(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String result = readConnectionMac(wm);
		// A non-empty first reading returns at once, so the Wi-Fi state is changed only when no
		// MAC was available.
		if (!TextUtils.isEmpty(result)) {
			return result;
		}

        int wifiState = wm.getWifiState();
        boolean isOkWifi = wifiState == WifiManager.WIFI_STATE_ENABLED
                || wifiState == WifiManager.WIFI_STATE_ENABLING;

        Log.d(TAG, "isOkWifi : " + isOkWifi);
        if (!isOkWifi) {
            //如果当前没有打开，则利用系统打开它
            int currentState = wm.getWifiState();
            if (currentState != WifiManager.WIFI_STATE_ENABLED
                    && currentState != WifiManager.WIFI_STATE_ENABLING) {
                wm.setWifiEnabled(true);
            }
        }

        // 最多尝试20次，每次间隔200ms，等待MAC地址可读
        for (int i = 0; i < 20; i++) {
            // The first attempt runs without delay, so the loop sleeps at most 19 times, about 3.8
            // seconds in all.
            if (i != 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for callers and stops polling; the last reading
                    // is returned as it stands.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            result = readConnectionMac(wm);
            if (!TextUtils.isEmpty(result)) {
                break;
            }
        }
        // Wi-Fi is switched back off only when it was found neither enabled nor enabling, so a
        // radio that was already on is left as it was.
        if (!isOkWifi) {
			wm.setWifiEnabled(false);
		}
        return result;
    }

	/**
	 * Returns the Wi-Fi MAC from getWifiMac, which may be null, and logs it.
	 */
	public static String getMac(Context context) {
		String macAddress = Product.getWifiMac(context);
	    Log.d(TAG, "getMac:" + macAddress);
		return macAddress;
	}
	
	public static void init3d(Context context) {
	}
	public static void ThreeDPlay(boolean s3DPlay) {
	}
	public static void destroy3d(){
	}
	
    /**
     * 获得以太网接口的MAC地址
     */
    public static String getMac() {
        String strMac = null;
        try {
            Process process = Runtime.getRuntime().exec("busybox ifconfig eth0");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line;
            while ((line = input.readLine()) != null) {
                // Only lines where "HWaddr " appears after the first character count; the 7
                // skipped characters are that marker, and a later matching line overwrites an
                // earlier one.
                if ((line.indexOf("HWaddr ")) > 0) {
                    strMac = line.substring(line.indexOf("HWaddr ") + 7);
                }
            }
            input.close();
            process.destroy();
        } catch (IOException e) {
            System.err.println("IOException " + e.getMessage());
        }
        // The plain ifconfig command is tried when busybox gave nothing or a value shorter than 10
        // characters; it replaces the earlier value only if it finds a match.
        if (strMac == null || strMac.length() < 10) {
            try {
                Process process = Runtime.getRuntime().exec("ifconfig eth0");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String line;
                while ((line = input.readLine()) != null) {
                    if ((line.indexOf("HWaddr ")) > 0) {
                        strMac = line.substring(line.indexOf("HWaddr ") + 7);
                    }
                }
                input.close();
                process.destroy();
            } catch (IOException e) {
                System.err.println("IOException " + e.getMessage());
            }
        }
        return strMac;
    }
    
    /**
     * Holds the latest getMac2 result, reset to null at each call so that a failed lookup does not
     * return an earlier address.
     */
    private static String macAddress;

    /**
     * Joins lowercase hex pairs with colons, e.g. {0, 26, -16} becomes 00:1a:f0; null input gives
     * null and an empty array an empty string.
     */
    private static String formatMacBytes(byte[] bs) {
        if (bs == null) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        int n;
        for (int i = 0; i < bs.length; i++) {
            // Java bytes are signed, so negatives are shifted into 0..255, e.g. -16 becomes 240
            // and is written as "f0"; each octet is written with two digits, e.g. 5 as "05".
            n = bs[i];
            if (n < 0) {
                n = 256 + n;
            }
            mac.append(String.format("%02x", n));
            if (i != bs.length - 1) {
                mac.append(":");
            }
        }
        return mac.toString();
    }

    /**
     * Formats the hardware address of the first interface whose display name is exactly eth0.
     * Returns null when no such interface exists, it has no hardware address, or enumeration
     * throws.
     */
    public static String getMac2() {
        Log.v(TAG, "start getMac2");
        macAddress = null;

        try {
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnum.hasMoreElements()) {

                NetworkInterface nif = interfaceEnum.nextElement();
                String name = nif.getDisplayName();

                if (name != null) {
                    Log.i(TAG, "name=" + name);
                    if (name.equals("eth0")) {
                        byte[] mac = nif.getHardwareAddress();
                        macAddress = formatMacBytes(mac);

                        if (macAddress != null && macAddress.startsWith("0:")) {
                            macAddress = "0" + macAddress;
                        }
                        break;

                    }
                }
            }
        } catch (SocketException e) {

        }
        Log.v(TAG, "start end");
        return macAddress;
    }
}
