/*
 * Stand-in for the device's network (Robolectric's connectivity and Wi-Fi services): a validated
 * Wi-Fi on this machine (loopback addresses, no internet capability), delivered as the
 * connectivity broadcast the OS would send (sticky, so a receiver registered later gets the last one).
 */
package com.jalleza.gizmootlib.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public final class DeviceNetwork {
    private DeviceNetwork() {
    }

    /** Loopback address 127.0.0.n as DhcpInfo stores it (first byte lowest). */
    private static int address(int lastByte) {
        return 127 | (lastByte << 24);
    }

    /** Joins the Wi-Fi SSID with address 127.0.0.hostByte and broadcasts the change. */
    public static void connectWifi(Context context, String ssid, int hostByte) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address(hostByte);
        dhcp.netmask = 0x000000FF;
        dhcp.gateway = address(1);
        dhcp.dns1 = address(1);
        shadowOf(wifi).setDhcpInfo(dhcp);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Loses the connection and broadcasts it. */
    public static void disconnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        context.sendStickyBroadcast(intent);
    }
}
