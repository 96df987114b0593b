// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.GeocodeSearch): reverse geocoding answered on the main thread from ServiceSettings.places: the places within the query radius, nearest first, the nearest one's address as the address found.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {}

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint at = query.getPoint();
        List<PoiItem> near = new ArrayList<>();
        for (PoiItem p : ServiceSettings.places) {
            LatLonPoint ll = p.getLatLonPoint();
            double d = ServiceSettings.distance(at.getLatitude(), at.getLongitude(), ll.getLatitude(), ll.getLongitude());
            if (d > query.getRadius()) continue;
            PoiItem hit = new PoiItem(p.getPoiId(), ll, p.getTitle(), p.getSnippet());
            hit.setDistance((int) Math.round(d));
            near.add(hit);
        }
        near.sort(Comparator.comparingInt(PoiItem::getDistance));
        RegeocodeAddress address = new RegeocodeAddress();
        address.setCityCode(ServiceSettings.cityCode);
        if (!near.isEmpty()) address.setFormatAddress(near.get(0).getSnippet());
        if ("all".equals(query.getExtensions())) address.setPois(near);
        RegeocodeResult result = new RegeocodeResult(query, address);
        OnGeocodeSearchListener l = listener;
        // Every query reports 1000, AMap's success code; the network errors and failure codes the
        // SDK can report never occur here.
        new Handler(Looper.getMainLooper()).post(() -> { if (l != null) l.onRegeocodeSearched(result, 1000); });
    }
}
