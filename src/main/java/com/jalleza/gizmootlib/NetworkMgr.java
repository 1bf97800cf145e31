/*
 * Keeps a snapshot of the device's network state, refreshed whenever a connectivity broadcast
 * reaches onReceive. Each broadcast either clears every field, or reads the active network's
 * capabilities to choose wifi, cellular or none. It then fills in the SSID, addresses, netmask,
 * DNS servers, gateway and MAC, taken from wifi DHCP data or, on cellular, from the SIM operator
 * name and a scan of the network interfaces. When the network reports internet capability, a new
 * background thread fetches a web page and extracts the public IP address. The delegate is
 * notified after each broadcast and again after each lookup.
 */
package com.jalleza.gizmootlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

//--------------------------------------------------------------------------------------------------

public class NetworkMgr extends BroadcastReceiver
   {
   // Network connection definitions:-

   protected enum eNetworkConType
      {
      /**
       * No usable wifi or cellular connection; also the state after a no-connectivity broadcast.
       */
      E_NCT_NONE,
      E_NCT_WIFI,
      /**
       * Cellular data connection; SSID then holds the SIM operator name.
       */
      E_NCT_WAN,
      /**
       * Follows the three real types as their count; onReceive never assigns it.
       */
      E_NCT_NR_OF_TYPES
      }

   // Network specific data:-
   eNetworkConType connectionType = eNetworkConType.E_NCT_NONE;
   /**
    * True only when the last validated wifi or cellular network reported NET_CAPABILITY_INTERNET;
    * it alone decides whether the public address lookup starts.
    */
   boolean internet;
   /**
    * Set true by onReceive for any wifi or cellular connection, then overwritten by the public
    * lookup: true when the page holds the marker text, false when the lookup throws.
    */
   boolean DNS;
   /**
    * Wifi network name with its quote marks removed, the SIM operator name on cellular, or empty.
    */
   String SSID;
   /**
    * Dotted IPv4 text: from DHCP on wifi (null when DHCP reports zero), or on cellular from the
    * first up interface with a non-loopback IPv4 address.
    */
   String IPAddress;
   /**
    * Written only by the background lookup thread; cleared to empty when connectivity is lost.
    */
   String PublicIPAddress;
   /**
    * On wifi taken from WifiInfo; on cellular the colon-separated lowercase hex of the matching
    * interface's hardware address, or empty when it has none.
    */
   String MACAddress;
   /**
    * Netmask, DNS and gateway are filled only on wifi, each from its DhcpInfo field through
    * hexToIPAddress, so each is null when that field is zero.
    */
   String Netmask;
   String DNSPrimaryAddress;
   String DNSSecondaryAddress;
   String GatewayAddress;

   /**
    * May be null; both notification points check it before calling.
    */
   private NetworkDelegate networkDelegate;

//--------------------------------------------------------------------------------------------------

   protected NetworkMgr (NetworkDelegate nwDelegate)
      {
      // Initialise network data:-
      connectionType = eNetworkConType.E_NCT_NONE;
      // The address strings are not set here and stay null until a broadcast fills or clears them.
      internet = false;
      DNS = false;
      SSID = "";
      networkDelegate = nwDelegate;
      }

//--------------------------------------------------------------------------------------------------

   private String hexToIPAddress (int hexInt)
      {
      // Converts a DHCP address int to dotted form. Zero gives null. A negative value (an address
      // whose last byte is 128 or more, stored on a little-endian device) is an address too.
      String ipAddress = null;      

      if (hexInt != 0)
         {
         // Special case for 0x00FFFFFF:-
         if (hexInt == 0x00FFFFFF)
            ipAddress = "255.255.255.0";
         else
            {
            // On little-endian devices the stored int must be byte-reversed first. Example:
            // 0x0A01A8C0 becomes 0xC0A8010A, whose four bytes give 192.168.1.10.
            int address;

            // Convert the value to an address, allowing for endianism:-
            if (ByteOrder.nativeOrder().equals (ByteOrder.LITTLE_ENDIAN))
               address = Integer.reverseBytes (hexInt);
            else
               address = hexInt;

            // Now turn it into its four bytes ...
            try
               { ipAddress = InetAddress.getByAddress (ByteBuffer.allocate (4).putInt (address).array()).getHostAddress(); }
            catch (UnknownHostException e)
               {ipAddress = null;}
            }
         }
      // The special case gives 0x00FFFFFF, which reverses to 0xFFFFFF00 (-256), as 255.255.255.0
      // on either byte order.
      return ipAddress;
      }

//--------------------------------------------------------------------------------------------------

   @Override
   public void onReceive (Context context, Intent intent)
      {
      // Process intent (check for "connectivity" message):-
      if (intent.getAction().equals (ConnectivityManager.CONNECTIVITY_ACTION))
         {
         // Get connectivity status:-
         boolean noConnectivity = intent.getBooleanExtra (ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

         // Loss of connectivity clears every string to empty, not null, and skips all lookups; the
         // delegate is still notified at the end.
         if (noConnectivity == true)
            {
            // No connection to external network:-
            connectionType = eNetworkConType.E_NCT_NONE;
            internet = false;
            DNS = false;
            SSID = "";
            IPAddress = "";
            PublicIPAddress = "";
            MACAddress = "";
            Netmask = "";
            DNSPrimaryAddress = "";
            DNSSecondaryAddress = "";
            GatewayAddress = "";
            }
         else
            {
            // Update network data:-
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

            // Without a ConnectivityManager nothing is refreshed, but the delegate is still
            // notified.
            if (connManager != null)
               {
               // Check valid wifi or cellular connection is available (may not be!):-
               Network nw = connManager.getActiveNetwork();
               NetworkCapabilities nc = connManager.getNetworkCapabilities (nw);

               // If capabilities are missing or the network is not validated, connectionType and
               // internet keep their values from the previous broadcast, and the steps below run
               // with those values.
               if (nc != null)
                  if (nc.hasCapability (NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
                     {
                     // Wifi is tested before cellular, so a network with both transports counts as
                     // wifi.
                     if (nc.hasTransport (NetworkCapabilities.TRANSPORT_WIFI))
                        {
                        connectionType = eNetworkConType.E_NCT_WIFI;
                        internet = nc.hasCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        }
                     else if (nc.hasTransport (NetworkCapabilities.TRANSPORT_CELLULAR))
                        {
                        connectionType = eNetworkConType.E_NCT_WAN;
                        internet = nc.hasCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        }
                     else
                        {
                        // A validated network on any other transport counts as none, so the
                        // address lookups below are skipped and no lookup thread starts.
                        connectionType = eNetworkConType.E_NCT_NONE;
		                     internet = false;
		                     DNS = false;
                        }
                     }

               // Get SSID, IP address and MAC address:-
               SSID = "";                  

               // SSID is cleared first so it stays empty when the wifi info has no SSID or the SIM
               // is not ready.
               if (connectionType == eNetworkConType.E_NCT_WIFI)
                  {
                  // Get info from wifi manager:-
                  WifiManager wifiMgr = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
                  WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                  // When there is no SSID or no DHCP info, the address fields keep their previous
                  // values.
                  if (wifiInfo != null)
                     if (TextUtils.isEmpty (wifiInfo.getSSID()) == false)
                        {
                        DhcpInfo info = wifiMgr.getDhcpInfo();

                        if (info != null)
                           {
                           // Get wifi data:-
                           SSID = wifiInfo.getSSID();

                           // Every double-quote character is removed, so a name reported inside
                           // quotes is stored without them.
                           if (SSID != null)
                              // Set SSID (removing quotes as necessary):-
                              SSID = SSID.replace ("\"", "");
                              
                           // Convert addresses etc.:-
                           IPAddress = hexToIPAddress (info.ipAddress);
                           MACAddress = wifiInfo.getMacAddress();
                           Netmask = hexToIPAddress (info.netmask);
                           DNSPrimaryAddress = hexToIPAddress (info.dns1);
                           DNSSecondaryAddress = hexToIPAddress (info.dns2);
                           GatewayAddress = hexToIPAddress (info.gateway);
                           }
                        }
                  }
               else if (connectionType == eNetworkConType.E_NCT_WAN)
                  {
                  // Get info from telephony manager:-
                  TelephonyManager telMgr = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                  // The operator name is read only when the SIM is in the ready state.
                  int simState = telMgr.getSimState();

                  if (simState == TelephonyManager.SIM_STATE_READY)
                     // Set name (and thence SSID) to service provider name:-
                     SSID = telMgr.getSimOperatorName();
                  }

               // IP address for cellular needs to be NIC lookup!
               if (connectionType != eNetworkConType.E_NCT_NONE)
                  try
                     {
                     // The scan stops at the first interface that is up and has a non-loopback
                     // IPv4 address; it runs for wifi too, but only cellular takes the address and
                     // MAC from it. Any exception in the scan is swallowed, leaving whatever was
                     // set before it.
                     Enumeration <NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
                     boolean found = false;

                     while (nifs.hasMoreElements() && found == false)
                        {
                        NetworkInterface nif = nifs.nextElement();

                        if (nif.isUp() == true)
                           {
                           Enumeration <InetAddress> addrs = nif.getInetAddresses();

                           while (addrs.hasMoreElements() && found == false)
                              {
                              InetAddress addr = addrs.nextElement();

                              // IPv6 and loopback addresses are skipped, so an interface holding
                              // only those leaves found false and the outer loop moves on.
                              if (addr.isLoopbackAddress() == false && addr instanceof Inet4Address)
                                 {
                                 // Found ip4 address:-
                                 found = true;

                                 if (connectionType == eNetworkConType.E_NCT_WAN)
                                    IPAddress = addr.getHostAddress();
                                 }
                              }

                           // The MAC comes from the same interface that supplied the address,
                           // while nif still refers to it.
                           if (found == true)
                              if (connectionType == eNetworkConType.E_NCT_WAN)
                                 {
                                 // Found valid "cellular" network:-

                                 // Format MAC address nicely:-
                                 byte [] mac = nif.getHardwareAddress();
                                 // Capacity 18 fits a six-byte address: 12 hex digits plus 5
                                 // colons is 17 characters.
                                 StringBuilder buf = new StringBuilder (18);
                                        
                                 // An interface without a hardware address gives null: no MAC.
                                 if (mac != null)
                                 for (byte b : mac)
                                    {
                                    if (buf.length() > 0)
                                       buf.append (':');

                                    // %02x on a byte prints its unsigned value, so bytes 02, 00
                                    // and AB give 02:00:ab rather than a negative number.
                                    buf.append (String.format ("%02x", b));
                                    }

                                 MACAddress = buf.toString();
                                 }
                           }
                        }
                     }
                  catch (Exception e)
                     {} // Ignore!

               // DNS is set true for any wifi or cellular connection, before the public lookup can
               // confirm or clear it.
               if (connectionType != eNetworkConType.E_NCT_NONE)
                  {
						// Got connection:-
		                DNS = true;

                  // Without the internet capability the previous PublicIPAddress is kept.
                  if (internet == true)
                     {
                     // Only go looking for "public" IP address if there is (probably) an internet connection:-
                     Thread t = new Thread (new Runnable() {
                                            public void run()
                                                {
                                                findPublicIPAddress();
                                                }});
                     // Each broadcast with internet starts its own thread, which writes the shared
                     // fields and calls the delegate away from the receiving thread.
                     t.start();
                     }
                  }
               }
            }
         }
         
      // Update UI with info:-
      if (networkDelegate != null)
         networkDelegate.onConnectionNotification();
      }

//--------------------------------------------------------------------------------------------------

   private String parseIPAddress (String address)
      {
      // Just return the valid part:-

      if (address != null)
         for (int i = 0; i < address.length(); i++)
            if (address.charAt (i) != '.' && address.charAt (i) != ':' && Character.isDigit (address.charAt (i)) == false && Character.isLetter (address.charAt (i)) == false)
               {
               address = address.substring (0, i);
               break;
               }

      return address;
      }

//--------------------------------------------------------------------------------------------------

   private void findPublicIPAddress()
      {
      // Starts null so the finally block only disconnects a connection that was actually opened.
      HttpURLConnection con = null;

      try
         {
         // Runs on a background thread:-
         con = (HttpURLConnection) new URL ("http://checkip.dyndns.org").openConnection();
         // getInputStream throws when the connection fails, and the catch turns that into DNS
         // false.
         InputStream in = new BufferedInputStream (con.getInputStream());    
         String resp = new String();
         byte readBytes[] = new byte [1024];

         int nr = 0;

         // Reads the whole body in 1024-byte chunks; each chunk is decoded separately with the
         // platform default charset.
         while ((nr = in.read (readBytes)) != -1)
            resp += new String (readBytes, 0, nr);   

         // The offset 20 used below is the length of this marker, so the address text starts right
         // after it.
         int idx1 = resp.indexOf ("Current IP Address: ");
         int idx2 = resp.indexOf ("</body>");    

         // Set public IP address (this SHOULD be OK):-
         if (idx1 >= 0 && idx2 >= 0)
            {
            PublicIPAddress = parseIPAddress (resp.substring (idx1 + 20, idx2));
            DNS = true;
            }
         }
      catch (Exception e)
         {
         // Any failure, network or parsing, sets DNS false but leaves PublicIPAddress unchanged.
         DNS = false;
         }
      finally
         {
         if (con != null)
            con.disconnect();
         }

      // Update UI with info:-
      if (networkDelegate != null)
         networkDelegate.onConnectionNotification();
      }
   }
