package net.teltevia.revenge;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device stand-in: the phone's geocoder. Every point of the test town answers with an address made from
 * its coordinates (a street per 0.001 degrees), in the town that the game-server stand-in is seeded around.
 */
@Implements(Geocoder.class)
public class TownGeocoder {
    public static final String CITY = "Milan", ADMIN_AREA = "Lombardy", COUNTRY = "Italy";

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "Street " + (Math.round(latitude * 1000) % 100) + ", "
                + (Math.round(longitude * 1000) % 100) + ", " + CITY);
        address.setLocality(CITY);
        address.setAdminArea(ADMIN_AREA);
        address.setCountryName(COUNTRY);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        List<Address> list = new ArrayList<>();
        list.add(address);
        return list;
    }
}
