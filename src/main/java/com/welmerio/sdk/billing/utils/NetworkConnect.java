/*
 * Reports whether a network is connected, finds Wi-Fi and Ethernet MAC addresses, and uses the
 * Ethernet one to look up a device ID over HTTP. The Wi-Fi path asks WifiManager, turns Wi-Fi on
 * and polls if needed, restores the off state, and falls back to the wlan0 sysfs file. The
 * Ethernet path tries the eth0 sysfs file, then ifconfig output, then NetworkInterface, then an
 * all-zero placeholder. getMac and getMac2 share the static macAddress field and reset it to null
 * on entry.
 */
package com.welmerio.sdk.billing.utils;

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
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkConnect {
    /**
     * 检查网络连接。
     *
     * @param context
     * @return
     */
    public static boolean checkNetworkState(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getAllNetworkInfo();
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo and so returns false.
        if (networkInfo != null) {
            isConnected = networkInfo.isConnected();
        }

        return isConnected;
    }

    public static String getWifiMac(Context context) {
        String macAddress = fetchWifiMac(context);
        // Trims surrounding whitespace; a null address is passed through unchanged.
        return macAddress != null ? macAddress.trim() : macAddress;
    }


    /**
     * Can switch Wi-Fi on and back off. It can also block the calling thread for up to 19 sleeps
     * of 200 ms, about 3.8 s, before falling back to sysfs.
     */
    private static String fetchWifiMac(Context context) {
        WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = getWifiInfoMac(wifiService);
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        // Wi-Fi must be enabled to read the MAC; it is disabled again afterwards
        // if it was off at the start.
        int wifiState = wifiService.getWifiState();
        boolean wifiEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED
                || wifiState == WifiManager.WIFI_STATE_ENABLING;
        if (!wifiEnabled) {
            int currentState = wifiService.getWifiState();
            if (currentState != WifiManager.WIFI_STATE_ENABLED
                    && currentState != WifiManager.WIFI_STATE_ENABLING) {
                wifiService.setWifiEnabled(true);
            }

        }

        // The address may only appear after Wi-Fi is enabled.
        // Try to read it at most 20 times, 200 ms apart.
        for (int i = 0; i < 20; i++) {
            if (i != 0) {
                try {
                    // Make this thread sleep before trying to read the MAC again.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Stop reading and keep the interrupt for the caller
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            macAddress = getWifiInfoMac(wifiService);
            if (!TextUtils.isEmpty(macAddress)) {
                break;
            }
        }
        // On a read failure, readWlan0Mac returns an empty string rather than null.
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = readWlan0Mac();
        }
        if (!wifiEnabled) {
            wifiService.setWifiEnabled(false);
        }

        return macAddress;
    }

    private static String getWifiInfoMac(WifiManager wifiService) {
        WifiInfo wifiInfo = wifiService.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }


    private static String readWlan0Mac() {
        try {
            return readFirstLine("/sys/class/net/wlan0/address");
        } catch (IOException e) {
            Log.e("NetWorkConnect", "IO Exception when getting ethernet mac address for Device Info screen",
                    e);
        }
        return "";
    }

    /**
     * Returns the first line without its line terminator, or null for an empty file. The reader is
     * closed in the finally block even when reading throws, and the 256-char buffer is ample for a
     * one-line sysfs value.
     */
    private static String readFirstLine(String path) throws IOException {
        final int bufLen = 256;
        BufferedReader reader = new BufferedReader(new FileReader(path), bufLen);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Tries each source in turn and moves on only when the previous one returned null, so a short
     * or empty non-null string from getMac is accepted. The all-zero fallback means the result is
     * never null.
     */
    public static String getEth0Mac(Context context) {
        String macAddress = readEth0Mac();
        if (macAddress == null) {
            macAddress = getMac();
        }

        if (macAddress == null) {
            macAddress = getMac2();
        }

        if (macAddress == null) {
            macAddress = "00:00:00:00:00:00";
        }

        // The trim removes spaces that ifconfig output can leave after the address.
        return macAddress != null ? macAddress.trim() : macAddress;
    }

    private static String readEth0Mac() {
        try {
            return readFirstLine("/sys/class/net/eth0/address");
        } catch (IOException e) {
            Log.e("NetworkConnect",
                    "IO Exception when getting ethernet mac address for Device Info screen", e);
        }
        return null;
    }

    private static String macAddress;

    private static String getMac2() {
        Log.v("NetworkConnect", "start getMac2");
        macAddress = null;
        try {
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces
                    .hasMoreElements(); ) {
                NetworkInterface iface = ifaces.nextElement();
                String name = iface.getDisplayName();
                if (name == null) {
                    continue;
                }
                Log.i("NetworkConnect", "name=" + name);
                if (name.equals("eth0")) {
                    macAddress = bytesToMacString(iface.getHardwareAddress());
                    if (macAddress != null) {
                        if (macAddress.startsWith("0:")) {
                            macAddress = "0" + macAddress;
                        }
                    }
                    // Stops at the first interface displayed as eth0, even when its hardware
                    // address is null, and in that case null is returned.
                    break;
                }
            }

        } catch (SocketException ex) {

        }

        Log.v("NetworkConnect", "start end");
        return macAddress;
    }

    private static String getMac() {
        macAddress = null;
        try {
            // Runs busybox ifconfig and keeps the text after the last "HWaddr " found past the
            // start of a line. For "eth0 Link encap:Ethernet  HWaddr 00:11:22:33:44:55" that gives
            // "00:11:22:33:44:55". exec throws IOException when the binary is missing.
            Process process = Runtime.getRuntime().exec("busybox ifconfig eth0");
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            LineNumberReader lnr = new LineNumberReader(isr);
            String line = null;
            while ((line = lnr.readLine()) != null) {
                if (line.indexOf("HWaddr ") > 0) {
                    macAddress = line.substring(line.indexOf("HWaddr ") + 7);
                }
            }
            lnr.close();
            process.destroy();
        } catch (IOException ex) {
            System.err.println("IOException " + ex.getMessage());
        }

        // A full colon-separated address has 17 characters, so anything under 10 counts as not
        // found and the plain ifconfig command is tried.
        if (macAddress == null || macAddress.length() < 10) {
            try {
                Process process = Runtime.getRuntime().exec("ifconfig eth0");
                InputStreamReader isr = new InputStreamReader(process.getInputStream());
                LineNumberReader lnr = new LineNumberReader(isr);

                String line = null;
                while ((line = lnr.readLine()) != null) {
                    if (line.indexOf("HWaddr ") > 0) {
                        macAddress = line.substring(line.indexOf("HWaddr ") + 7);
                    }
                }
                lnr.close();
                process.destroy();
            } catch (IOException ex) {
                System.err.println("IOException " + ex.getMessage());
            }
        }

        return macAddress;
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons. Bytes {0, 26, -1} give
     * "00:1a:ff", and an empty array gives an empty string.
     */
    private static String bytesToMacString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            int value = 0;
            // Maps the signed byte to 0..255 first, because formatting -1 as an int with %02x
            // would give "ffffffff" instead of "ff".
            if (b >= 0) {
                value = b;
            } else {
                value = b + 256;
            }
            String hexString = String.format("%02x", value);
            sb.append(hexString);

            if (i != bytes.length - 1) {
                sb.append(":");
            }
        }

        return sb.toString();
    }


    /**
     * Blocks on an HTTP request that sends the Ethernet MAC, with sn and type left empty, and it
     * may send the all-zero placeholder. Any failure is logged and null is returned, while a reply
     * without a deviceId element gives an empty string.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        String macAddress = getEth0Mac(context);
        String params = "http://tms.example:8080/tms/deviceInit.action?" +
                "mac=%s&sn=&type=";
        try {
            deviceId = ParseXml.parseXmlDeviceId(String.format(params, macAddress).trim());
        } catch (Exception e) {
            Log.e("NetworkConnect", "device id lookup failed", e);
        }

        return deviceId;
    }


}
