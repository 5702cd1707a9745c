/*
 * Builds an instance whose Location, created with an empty provider name, takes accuracy,
 * latitude, longitude and altitude from the matching JSON keys. A null object leaves every field
 * of that Location at its default.
 */
package de.pellaren.secsy.flora.ImageUtils;

import android.location.Location;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class ExifInformation {
    private final Location location = new Location("");

    public Location getLocation() {
        return location;
    }

    public static ExifInformation fromJSONObject(@Nullable JSONObject object) {
        ExifInformation exifInformation = new ExifInformation();

        if (object == null) {
            return exifInformation;
        }

        // optDouble gives NaN for a missing or non-numeric key, so the isFinite checks leave such
        // fields unset; infinite values are skipped as well.
        double accuracy = object.optDouble("accuracy");

        if (Double.isFinite(accuracy)) {
            exifInformation.location.setAccuracy((float) accuracy);
        }

        double latitude = object.optDouble("latitude");

        if (Double.isFinite(latitude)) {
            exifInformation.location.setLatitude(latitude);
        }

        double longitude = object.optDouble("longitude");

        if (Double.isFinite(longitude)) {
            exifInformation.location.setLongitude(longitude);
        }

        double altitude = object.optDouble("altitude");

        if (Double.isFinite(altitude)) {
            exifInformation.location.setAltitude(object.optDouble("altitude", 0D));
        }

        return exifInformation;
    }
}
