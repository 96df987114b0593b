// Stand-in for the AMap search SDK (com.amap.api.services.core.ServiceSettings): takes the privacy consent, and holds the small list of places (and the city code) the run supplies, which the geocoder and the POI search answer from.
package com.amap.api.services.core;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class ServiceSettings {
    /** The places both searches answer from; set by the run. */
    public static volatile List<PoiItem> places = new ArrayList<>();
    /** The city code reverse geocoding reports; set by the run. */
    public static volatile String cityCode = "";

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {}

    public static void updatePrivacyAgree(Context context, boolean agree) {}

    /** Metres between two points (haversine). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
