package net.lanrelor.pmlib.net;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import net.lanrelor.pmlib.utils.PmUtils;

/**
 * class to help resolving some utils functions for network connectivity
 */
public class NetworkUtils {

    // Constants and defaults
    private static final int DEFAULT_LOCATION = 2;

    /**
     * method to check if string ip value is correct
     *
     * @param ip - string ip value
     * @return - true or false
     */
    public static boolean isValidIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            // test if is 4 octest
            String[] parts = ip.split("\\.");
            // split drops trailing empty strings, so "1.2.3.4." yields four parts. The final
            // endsWith check rejects it. An empty octet, as in "1..2.3", makes parseInt throw and
            // returns false.
            if (parts.length != 4) {
                return false;
            }
            // test if every octest in acceptable value (0 to 255)
            for (String s : parts) {
                int i = Integer.parseInt(s);
                if (i < 0 || i > 255) {
                    return false;
                }
            }

            // check if ip is not ends with dot
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * method to get device ip address on current Wi-Fi network
     *
     * @return - device ip
     */
    public static InetAddress getIpAddress() {
        InetAddress ipAddress = null;

        try {
            // Every address of every interface is visited. The last non-loopback address on an
            // interface whose display name contains wlan0 or eth0 wins, and it may be IPv6.
            // Returns null if none matches.
            for (Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces(); networkInterface.hasMoreElements(); ) {

                NetworkInterface singleInterface = networkInterface.nextElement();

                for (Enumeration<InetAddress> networkAddresses = singleInterface.getInetAddresses(); networkAddresses.hasMoreElements(); ) {
                    InetAddress networkAddress = networkAddresses.nextElement();


                    if (networkAddress.isLoopbackAddress())
                        continue;

                    if (singleInterface.getDisplayName().contains("wlan0") || singleInterface.getDisplayName().contains("eth0")) {
                        ipAddress = networkAddress;
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }

        return ipAddress;
    }

    /**
     * Returns the broadcast address of the interface that holds addr. Returns null for a null addr
     * or a SocketException.
     */
    public static InetAddress getBroadcast(InetAddress addr) {
        if (addr != null) {
            try {
                List<InterfaceAddress> interfaceAddresses = NetworkInterface.getByInetAddress(addr).getInterfaceAddresses();
                InetAddress broadcast = null;
                // The last non-null broadcast is kept. IPv6 entries have no broadcast and are
                // skipped, so the result is null only when no entry has one.
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    if (interfaceAddress.getBroadcast() != null) {
                        broadcast = interfaceAddress.getBroadcast();
                    }
                }
                return broadcast;
            } catch (SocketException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * method to check if internet is connected
     *
     * @param context - activity context
     * @return - true or false
     */
    public static boolean isNetworkOnline(Context context) {
        boolean online = false;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network.
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return online;
    }

    /**
     * method to check if device is connected to WI FI network
     *
     * @param context - activity context
     * @return - true or false
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWiFiConnected;
        // Below API 23 the single TYPE_WIFI info is read. From API 23 on, every network is checked
        // and the first connected Wi-Fi one returns true.
        if (PmUtils.preMAPI23()) {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWiFiConnected = mWifi.isConnected();

        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = cm.getAllNetworks();
            NetworkInfo netInfo;
            for (Network net : networks) {
                netInfo = cm.getNetworkInfo(net);
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
            }
            isWiFiConnected = false;
        }

        return isWiFiConnected;
    }

    /**
     * method to check if user turn on geoposition of device
     *
     * @param context      - application context
     * @param locationType - type of location, 2 - GPS type
     * @return - true or false based on geoposition is presented on device
     */
    public static boolean isLocationEnable(Context context, int locationType) {
        LocationManager locationManager;
        boolean isGPSEnabled = false, isNetworkEnabled = false;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // GPS is queried only when locationType is 2. The network provider is always queried. Any
        // exception from a provider check counts as disabled.
        if (locationType == DEFAULT_LOCATION) {
            // getting GPS status
            try {
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }

        // getting network status
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        // True when either provider is on.
        return isNetworkEnabled || isGPSEnabled;
    }
}
