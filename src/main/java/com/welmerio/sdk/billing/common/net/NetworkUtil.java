/*
 * Answers device network questions: whether a connection is active, the Wi-Fi and Ethernet MAC
 * addresses, and the first IPv4 address. Each MAC lookup tries a chain of sources and moves to the
 * next when one yields null or empty text. The Wi-Fi path asks WifiManager, switches Wi-Fi on and
 * polls if needed, then reads the wlan0 sysfs file. The Ethernet path reads the eth0 sysfs file,
 * then ifconfig output, then NetworkInterface. Both Ethernet helpers reset and write the static
 * macAddress field.
 */
package com.welmerio.sdk.billing.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 网络检查类，用于检查是否开启了网络。
 */
public class NetworkUtil {

	/**
	 * Reset to null at the start of getMacFromIfconfig and getMacFromNetworkInterface, so a value
	 * from an earlier call is not returned by a later failing one.
	 */
	private static String macAddress;

	/**
	 * 获取当前的网络连接状态。
	 * 
	 * @return 当前的网络连接状态。
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isConnect = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = manager.getActiveNetworkInfo();
		// An active network that exists but is not yet connected counts as unavailable.
		isConnect = activeNet != null && activeNet.isConnected();
		return isConnect;
	}

	
    /**
     * Only null is guarded here, so the result may be null, for example when the wlan0 file is
     * empty. It may also be "" when reading that file fails.
     */
    public static String getWifiMac(Context context) {
        String mac = getWifiMacAddress(context);
        if (mac != null) {
            mac = mac.trim();
        }
        return mac;
    }

    /**
     * 获取WIFI Mac
     *
     * @param context
     * @return
     */
    private static String getWifiMacAddress(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = getMacFromWifiManager(wifiManager);
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }

        // 查看当前WIFI状态
        int wifiState = wifiManager.getWifiState();
        // The state is captured before any change, so the final block switches Wi-Fi back off only
        // when it was off at the start.
        boolean wifiEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED
                || wifiState == WifiManager.WIFI_STATE_ENABLING;
        if (!wifiEnabled) {
            // The state is read again just before enabling, so a radio that came up in between is
            // left alone.
            int currentState = wifiManager.getWifiState();
            if (currentState != WifiManager.WIFI_STATE_ENABLED
                    && currentState != WifiManager.WIFI_STATE_ENABLING) {
                wifiManager.setWifiEnabled(true);
            }
        }

        // Polls up to 20 times with 19 sleeps of 200 ms between them, so this blocks the calling
        // thread for at most about 3.8 s while the radio starts reporting a MAC. An interrupt
        // restores the interrupt flag and stops polling early.
        for (int i = 0; i < 20; i++) {
            if (i != 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            mac = getMacFromWifiManager(wifiManager);
            if (!TextUtils.isEmpty(mac)) {
                break;
            }
        }

        if (TextUtils.isEmpty(mac)) {
            // Falls back to the sysfs file, which yields "" when the read fails.
            mac = getWlan0Mac();
        }

        // 恢复原来的WIFI状态
        if (!wifiEnabled) {
            // Runs whenever Wi-Fi was off or disabling at entry, even if this method did not
            // manage to enable it.
            wifiManager.setWifiEnabled(false);
        }
        return mac;
    }

    private static String getMacFromWifiManager(final WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A null or empty address makes the callers move on to their next source.
        return wifiInfo.getMacAddress();
    }

    private static String getWlan0Mac() {
        String wlan0Address;
        try {
            wlan0Address = readFirstLine("/sys/class/net/wlan0/address");
        } catch (IOException e) {
            Log.e("NetWorkConnect", "IO Exception when getting ethernet mac address for Device Info screen", e);
            wlan0Address = "";
        }
        return wlan0Address;
    }

    private static String readFirstLine(String fileName) throws IOException {
        // Returns the first line without its terminator, or null for an empty file. The finally
        // block closes the reader even when readLine throws.
        BufferedReader reader = new BufferedReader(new FileReader(fileName), 256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Never returns null or empty: when all three sources fail, the zero placeholder is used. The
     * final trim removes whitespace around values such as an ifconfig tail.
     */
    public static String getEthMac(Context context) {
        String mac = getEth0MacFromFile();

        if (TextUtils.isEmpty(mac)) {
            mac = getMacFromIfconfig();
        }
        if (TextUtils.isEmpty(mac)) {
            mac = getMacFromNetworkInterface();
        }
        if (TextUtils.isEmpty(mac)) {
            mac = "00:00:00:00:00:00";
        }
        return mac.trim();
    }

    private static String getEth0MacFromFile() {
        try {
            return readFirstLine("/sys/class/net/eth0/address");
        } catch (IOException e) {
            Log.e("NetworkConnect", "IO Exception when getting ethernet mac address for Device Info screen", e);
            return null;
        }
    }

    /**
     * Stops at the first interface whose display name is exactly "eth0". A SocketException, or no
     * such interface, leaves the result null.
     */
    private static String getMacFromNetworkInterface() {
        Log.v("NetworkConnect", "start getMac2");
        macAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ne = en.nextElement();
                String interfaceName = ne.getDisplayName();

                if (!TextUtils.isEmpty(interfaceName)) {
                    Log.i("NetworkConnect", "name=" + interfaceName);
                    if (interfaceName.equals("eth0")) {
                        macAddress = formatMacBytes(ne.getHardwareAddress());
                        if (macAddress != null && macAddress.startsWith("0:")) {
                            macAddress = "0" + macAddress;
                        }
                        break;
                    }
                } // end if
            }
        } catch (SocketException e1) {
        }
        Log.v("NetworkConnect", "start end");
        return macAddress;
    }

    /**
     * Runs "busybox ifconfig eth0" first, and plain "ifconfig eth0" only when that gave nothing
     * usable. Each output line containing "HWaddr " at a position above 0 replaces the result with
     * everything after that 7-character marker, so the last matching line wins. For example, a
     * line ending in "HWaddr X  " yields "X  ", which getEthMac later trims.
     */
    private static String getMacFromIfconfig() {
        // 如果返回的mac地址为空，再使用ifconfig获取一次
        macAddress = null;
        try {
            Process process = Runtime.getRuntime().exec("busybox ifconfig eth0");// 执行命令
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            String line;
            while ((line = input.readLine()) != null) {
                if ((line.indexOf("HWaddr ") > 0)) {
                    macAddress = line.substring(line.indexOf("HWaddr ") + 7);
                }
            }
            input.close();
            process.destroy();
        } catch (IOException e) {
            // 运行命令错误
            System.err.println("IOException " + e.getMessage());
        }
        // A result shorter than 10 characters is treated as missing, which triggers the second
        // command.
        if (TextUtils.isEmpty(macAddress) || macAddress.length() < 10) {
            try {
                Process process = Runtime.getRuntime().exec("ifconfig eth0");// 执行命令
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                String line;
                while ((line = input.readLine()) != null) {
                    if ((line.indexOf("HWaddr ") > 0)) {
                        macAddress = line.substring(line.indexOf("HWaddr ") + 7);
                    }
                }
                input.close();
                process.destroy();
            } catch (IOException e) {
                // 运行命令错误
                System.err.println("IOException " + e.getMessage());
            }
        }
        return macAddress;
    }

    /**
     * Prints each byte as two lowercase hex digits joined by colons. For example, bytes {0, -1}
     * give "00:ff". Null input yields null, and an empty array yields "".
     */
    private static String formatMacBytes(byte[] mac) {
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0, octet = 0; i < mac.length; i++) {
            // Maps signed bytes to 0-255, for example -1 becomes 255.
            octet = (mac[i] >= 0) ? mac[i] : (256 + mac[i]);
            sb.append(String.format("%02x", octet));
            if (i != mac.length - 1) {
                sb.append(":");
            }
        }

        return sb.toString();
    }


	// 获取手机的IP
	public static String getIp() {
		// Returns the first non-loopback IPv4 address in enumeration order. IPv6 addresses fail
		// the text check and are skipped. When nothing matches, or enumeration throws, the result
		// is "".
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return "";
	}
}
