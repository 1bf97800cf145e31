/*
 * Sends Wi-Fi and no-Wi-Fi changes through console commands and raw connectivity broadcasts. It
 * then reads NetworkMgr's public fields and the toasts and settings rows the manager shows.
 * DhcpInfo ints hold the first octet in their lowest byte, as the asserted values show. The checks
 * therefore set reversed and negative values to exercise the dotted-address conversion.
 */
package com.jalleza.gizmootlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** NetworkMgr on the connectivity broadcast, and how the manager takes a network change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMgrTest {
    @Rule
    public final App app = new App();

    /** Runs the command, then lets time pass until a printed screen shows the text (a toast shows once). */
    private String runUntil(String command, String text) {
        String out = app.run(command);
        for (int i = 0; i < 8 && !out.contains(text); i++) {
            out += app.run("wait 1");
        }
        assertTrue("expected " + text + " in\n" + out, out.contains(text));
        return out;
    }

    @Test
    public void aWifiBroadcastGivesDottedAddressesAndTheSsidWithoutQuotes() {
        app.start();
        app.run("wifi Cafe 2");  // 127.0.0.2, netmask 255.0.0.0, gateway and DNS 127.0.0.1
        NetworkMgr n = GizmootMgr.networkMgr;
        assertEquals(NetworkMgr.eNetworkConType.E_NCT_WIFI, n.connectionType);
        // The order is SSID, IP, netmask, gateway, primary DNS, secondary DNS and MAC. A zero
        // second DNS gives null here, whereas a lost connection gives empty strings.
        assertEquals(Arrays.asList("Cafe", "127.0.0.2", "255.0.0.0", "127.0.0.1", "127.0.0.1", null, "02:00:00:00:00:01"),
                Arrays.asList(n.SSID, n.IPAddress, n.Netmask, n.GatewayAddress, n.DNSPrimaryAddress,
                        n.DNSSecondaryAddress, n.MACAddress));  // no second DNS: 0 gives null
        assertTrue(n.DNS);

        // 0x00FFFFFF reverses to a negative number of two bytes: its own rule
        Context context = RuntimeEnvironment.getApplication();
        // The shadowed WifiManager's DhcpInfo is edited and set back. A connectivity broadcast
        // then makes NetworkMgr read it again.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // Read from the lowest byte first, 0x00FFFFFF gives 0xFF, 0xFF, 0xFF, 0x00, that is
        // 255.255.255.0.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run("wait 1");
        assertEquals("255.255.255.0", n.Netmask);
        assertEquals("127.0.0.2", n.IPAddress);

        dhcp.netmask = 0x0000FFFF;  // 255.255.0.0: reversed, a negative number of three bytes
        dhcp.ipAddress = 0xC800007F;  // 127.0.0.200: negative as stored
        shadowOf(wifi).setDhcpInfo(dhcp);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run("wait 1");
        // Low byte first, 0xC800007F gives 0x7F = 127, then 0, 0 and 0xC8 = 200; 0x0000FFFF gives
        // 255, 255, 0, 0.
        assertEquals(Arrays.asList("127.0.0.200", "255.255.0.0"), Arrays.asList(n.IPAddress, n.Netmask));
    }

    @Test
    public void aNewAddressIsToastedAndShownInTheIpConfiguration() {
        app.start();
        runUntil("wifi Cafe 2", "toast: IP address has changed");
        // Switching to another SSID with the same address shows no toast, yet the IP Configuration
        // row still takes the new SSID.
        String again = app.run("wifi Other 2") + app.run("wait 2");  // the same address: no toast
        assertFalse(again, again.contains("IP address has changed"));
        app.run("menu Settings", "tap IP Configuration");
        app.see("", "SSID  Other", "IP address  127.0.0.2", "Netmask  255.0.0.0");
    }

    @Test
    public void lossOfTheConnectionClearsEveryFieldAndSuspendsTheLocalPlayer() {
        app.start();
        runUntil("nowifi", "toast: No Wi-Fi connection");
        NetworkMgr n = GizmootMgr.networkMgr;
        assertEquals(NetworkMgr.eNetworkConType.E_NCT_NONE, n.connectionType);
        assertFalse(n.internet || n.DNS);
        // On loss, every text field becomes an empty string, the public IP and MAC included.
        assertEquals(Collections.nCopies(8, ""), Arrays.asList(n.SSID, n.IPAddress, n.PublicIPAddress, n.MACAddress,
                n.Netmask, n.DNSPrimaryAddress, n.DNSSecondaryAddress, n.GatewayAddress));
        GizmootPlayerDelegate player = GizmootMgr.localMediaPlayer;
        String stream = "http://127.0.0.1:8765/live";
        app.waitFor(() -> app.mgr().getNumberOfNotifications() == 0);  // NETWORK_CONN taken
        // After NETWORK_CONN is taken, the local player refuses a remote stream with 1. Once Wi-Fi
        // is back, the same call returns 0.
        assertEquals("no remote media without a connection", 1, player.doOperation(5, GizmootMgr.GOB_PLAY, stream, null, 0));
        app.run("wifi HomeNet 1");
        app.waitFor(() -> player.doOperation(5, GizmootMgr.GOB_PLAY, stream, null, 0) == 0);
    }
}
