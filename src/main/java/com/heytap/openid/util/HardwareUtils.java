/*
 * Reads the device MAC address by several routes and returns it as text. getMac tries the
 * network-interface scan first, and asks the Wi-Fi system service only when that scan yields null
 * or empty; a null context returns an empty string at once. getMacShell is a separate route that
 * reads the first line of sysfs address files in a fixed order through readMac. The routes fail
 * differently: the interface scan and the file route return null, while getMac and the Wi-Fi route
 * can return an empty string.
 */
package com.heytap.openid.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class HardwareUtils {
    public static String getMac(Context context) {
        if (context == null) {
            return "";
        }
        String strMac = getMacByJavaAPI();
        return TextUtils.isEmpty(strMac) ? getMacBySystemInterface(context) : strMac;
    }

    public static String getMacByJavaAPI() {
        String strMac = null;
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all.hasMoreElements()) {
                NetworkInterface netif = all.nextElement();
                // Only the first interface named wlan0 or eth0 is examined; if it has no hardware
                // address, the method returns null at once rather than looking for the other name.
                if ("wlan0".equals(netif.getName()) || "eth0".equals(netif.getName())) {
                    byte[] macBytes = netif.getHardwareAddress();
                    if (macBytes == null || macBytes.length == 0) {
                        return null;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, so a 6-byte
                        // address gives 18 characters, 17 once the trailing colon is removed, and
                        // the text is then lowercased with the default locale.
                        res1.append(String.format("%02X:", b));

                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    strMac = res1.toString().toLowerCase(Locale.getDefault());
                    break;
                }
            }
        } catch (Exception ignored) {

        }
        // Any exception while enumerating leaves strMac null, which makes getMac fall back to the
        // Wi-Fi service.
        return strMac;
    }

    private static String getMacBySystemInterface(Context context) {
        // Asks the application context for the Wi-Fi service; the address is taken straight from
        // the current connection info.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            return info.getMacAddress();
        } else {
            return "";
        }
    }

    public static String getMacShell() {
        String[] strAdres = new String[]{
                "/sys/class/net/wlan0/address",
                "/sys/class/net/eth0/address",
                "/sys/devices/virtual/net/wlan0/address"
        };
        // Paths are tried in order, and the first file whose first line is non-null wins; null
        // means no file could be read.
        for (int i = 0; i < 3; i++) {
            try {
                String filePath = strAdres[i];
                String result = readMac(filePath);
                if (result != null) {
                    return result;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String readMac(String path) {
        BufferedReader reader = null;
        FileReader fileReader = null;
        String result = null;
        try {
            fileReader = new FileReader(path);
            reader = new BufferedReader(new FileReader(path), 1024);
            // Only the first line is read; a missing or unreadable file is logged through
            // LogUtils.e and yields null.
            result = reader.readLine();
        } catch (Exception e) {
            LogUtils.e(e.getMessage() != null ? e.getMessage() : e.getLocalizedMessage());
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }
}
