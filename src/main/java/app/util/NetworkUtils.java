/*
 * Reads the device's network state: local interface addresses, the Wi-Fi address, hotspot and
 * mobile-data status, and whether an address is site-local or an IP literal. Most methods catch
 * every Throwable and return a default, and some log the failure under a shared tag, so callers
 * get empty, null or false instead of an exception. getWifiIpAddress relies on isWifiConnected and
 * isWifiApEnabled to pick its source. isSiteLocalAddress keeps a static, bounded cache of its
 * lookups.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

public final class NetworkUtils {
    private final static String logTag = "c.a.d.h";

    /**
     * Walks all interfaces and keeps the last non-loopback IPv4 address seen, falling back to the
     * last IPv6 one; returns empty text if neither is found or enumeration fails.
     */
    public static String getLocalIpAddress() {
        String ipv4 = "";
        String ipv6 = "";
        try {
            for (final Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
                 (intfEnum != null && intfEnum.hasMoreElements());) {
                final NetworkInterface intf = intfEnum.nextElement();
                final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipv4 = inetAddress.getHostAddress();
                            continue;
                        }
                        if (inetAddress instanceof Inet6Address) {
                            ipv6 = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (final Throwable ex) {
            Logger.logError(logTag, "getLocalIpAddress", ex);
        }
        return (ipv4.length() > 0) ? ipv4 : ipv6;
    }

    public static List<String> getLocalIpAddresses() {
        final List<String> list = new ArrayList<String>();
        try {
            // Any Throwable, such as one from a null enumeration, is logged and the entries
            // gathered so far are returned; each entry is the interface name, a colon, then the
            // address.
            for (final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        final String ip = inetAddress.getHostAddress();
                        list.add(networkInterface.getName() + ":" + ip);
                    }
                }
            }
        } catch (final Throwable ex) {
            Logger.logError(logTag, "getLocalIpAddresses", ex);
        }
        return list;
    }

    public static String getWifiIpAddress(Context context) {
        String ipAddressString = null;
        try {
            final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (isWifiConnected(context)) {
                final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                final int address = dhcpInfo.ipAddress;
                ipAddressString = String.format(
                        "%d.%d.%d.%d",
                        (address & 0xff),
                        (address >> 8 & 0xff),
                        (address >> 16 & 0xff),
                        (address >> 24 & 0xff)
                );
            } else if (isWifiApEnabled(context)) {
                ipAddressString = "192.168.43.1";
            }
        } catch (final Throwable ex) {
            Logger.logError(logTag, "getLocalWiFiIpAddress", ex);
        }
        return ipAddressString;
    }

    /**
     * Resolves a host name to its address text; any failure returns the input unchanged.
     */
    public static String resolveHostAddress(String host) {
        try {
            host = InetAddress.getByName(host).getHostAddress();
        } catch (final Throwable t) { }
        return host;
    }

    public static boolean isWifiApEnabled(Context context) {
        boolean result = false;
        try {
            final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // The state getter is looked up by name through reflection, so a missing method or
            // failed call lands in the catch and yields false; only a state of 13 counts as
            // enabled.
            final Method method  = wifiManager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            final int actualState  = (Integer)method.invoke(wifiManager, (Object[]) null);
            if (actualState == 13) {
                result = true;
            }
        } catch (final Throwable t) { }
        return result;
    }

    /**
     * Insertion-ordered map from address to site-local result; a cache hit does not move an entry,
     * so eviction removes the earliest inserted address, keeping at most 100 entries.
     */
    private static LinkedHashMap<String, Boolean> siteLocalCache = new LinkedHashMap<String, Boolean>();

    public static boolean isSiteLocalAddress(String addr) {
        // Starts as true, so an address that cannot be resolved is reported site-local and is not
        // cached, and it is looked up again on the next call.
        boolean result = true;
        final Boolean cachedValue = siteLocalCache.get(addr);
        if (cachedValue != null) {
            return cachedValue;
        }
        try {
            result = InetAddress.getByName(addr).isSiteLocalAddress();
        } catch (final Throwable t) {
            return result;
        }
        try {
            siteLocalCache.put(addr, result);
            // evict the oldest entry once the cache grows past its limit
            if (siteLocalCache.size() > 100) {
                siteLocalCache.remove(siteLocalCache.keySet().iterator().next());
            }
        } catch (final Throwable t) { }
        return result;
    }

    public static boolean isMobileDataEnabled(Context context) {
        boolean result = false;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a ready SIM can report enabled. The mobile data setting is read from the global
            // table on Jelly Bean MR1 and later, and from the secure table before that. A missing
            // setting defaults to 1, which counts as enabled.
            if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                final String mobileDataConstant = "mobile_data";
                int state = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    state = Settings.Global.getInt(
                            context.getContentResolver(),
                            mobileDataConstant,
                            1
                    );
                } else {
                    state = Settings.Secure.getInt(
                            context.getContentResolver(),
                            mobileDataConstant,
                            1
                    );
                }
                if (state == 1) {
                    result = true;
                }
            }
        } catch (final Throwable t) { }
        return result;
    }

    /**
     * Blank or null input is rejected before the whole string is matched against Android's IP
     * address pattern.
     */
    public static boolean isIpAddress(String addr) {
        if (Strings.isBlank(addr)) {
            return false;
        }
        return Patterns.IP_ADDRESS.matcher(addr).matches();
    }

    public static boolean isWifiConnected(Context context) {
        // Failures are not caught here, so an exception from the system service reaches the
        // caller; getWifiIpAddress calls this inside its own catch.
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }
}
