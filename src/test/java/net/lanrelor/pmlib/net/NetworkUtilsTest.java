/*
 * Covers NetworkUtils' address checks and its reads of Android system services. The address test
 * runs against the machine's real interfaces, so its IP checks apply only when an address is
 * found. The device test drives Robolectric shadows of ConnectivityManager and LocationManager,
 * changing network and provider state between assertions, so each assertion sees the state set
 * just before it.
 */
package net.lanrelor.pmlib.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;

import net.lanrelor.pmlib.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Address checks on this machine, and the device's network and location state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class NetworkUtilsTest {

    @Test
    public void addresses() throws Exception {
        assertTrue(NetworkUtils.isValidIP("192.168.1.255"));
        // Rejected forms include too few parts, a trailing dot, an empty part, a part above 255
        // and non-digits; each string is also the failure message.
        for (String bad : new String[]{null, "", "1.2.3", "1.2.3.4.", "1..2.3", "256.1.1.1", "a.b.c.d"})
            assertFalse(bad, NetworkUtils.isValidIP(bad));

        // none here, or a non-loopback address of wlan0/eth0
        InetAddress ip = NetworkUtils.getIpAddress();
        // The machine may have no such interface, so the checks run only for a non-null result.
        if (ip != null) {
            assertFalse(ip.isLoopbackAddress());
            String name = NetworkInterface.getByInetAddress(ip).getDisplayName();
            assertTrue(name, name.contains("wlan0") || name.contains("eth0"));
        }
        // Both null and a loopback address give no broadcast address.
        assertNull(NetworkUtils.getBroadcast(null));
        assertNull(NetworkUtils.getBroadcast(InetAddress.getByName("127.0.0.1")));
    }

    @Test
    public void deviceState() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as online; removing it turns the result
        // false.
        assertTrue(NetworkUtils.isNetworkOnline(ctx));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkOnline(ctx));

        // With every network removed no Wi-Fi is reported; adding one network of TYPE_WIFI in
        // state CONNECTED makes it reported.
        shadowOf(cm).clearAllNetworks();
        assertFalse(NetworkUtils.isWifiConnected(ctx));
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifiConnected(ctx));

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Both providers start off so each later step changes one provider at a time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(NetworkUtils.isLocationEnable(ctx, 2));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(NetworkUtils.isLocationEnable(ctx, 2));
        // GPS counts only for type 2
        assertFalse(NetworkUtils.isLocationEnable(ctx, 1));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Type 1 needs the network provider; enabling it makes the check pass.
        assertTrue(NetworkUtils.isLocationEnable(ctx, 1));
    }
}
