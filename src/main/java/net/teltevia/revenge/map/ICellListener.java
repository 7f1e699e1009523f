/*
 * Callback pair for address lookups: onResponse delivers address parts with latitude and
 * longitude, and onFail reports failure.
 */
package net.teltevia.revenge.map;

public interface ICellListener {

    interface OnAddressListener {

        void onResponse(
                final String streetNumber,
                final String route,
                final String sublocality,
                final String locality,
                double latitude,
                double longitude
        );

        void onFail();

    }
}
