// Stand-in for the AMap search SDK (com.amap.api.services.poisearch.PoiSearchV2): keyword search answered on the main thread from ServiceSettings.places whose title holds the keyword, nearest to the query location first when asked, one page.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.core.ServiceSettings;
import java.util.ArrayList;
import java.util.Comparator;

public class PoiSearchV2 {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResultV2 result, int rCode);
        void onPoiItemSearched(PoiItemV2 item, int rCode);
        default void onVisualSearched(VisualSearchResult result, int rCode) {}
    }

    public static class Query {
        private final String keyword;
        /**
         * type, city and cityLimit are never read, so hits are not narrowed by category or city as
         * in the SDK.
         */
        private final String type;
        private final String city;
        private int pageSize = 10;
        private int pageNum = 1;
        private boolean cityLimit;
        private boolean distanceSort = true;
        private LatLonPoint location;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public int getPageSize() { return pageSize; }
        public void setPageSize(int pageSize) { this.pageSize = pageSize; }
        public int getPageNum() { return pageNum; }
        public void setPageNum(int pageNum) { this.pageNum = pageNum; }
        public boolean isCityLimit() { return cityLimit; }
        public void setCityLimit(boolean cityLimit) { this.cityLimit = cityLimit; }
        public boolean isDistanceSort() { return distanceSort; }
        public void setDistanceSort(boolean distanceSort) { this.distanceSort = distanceSort; }
        public LatLonPoint getLocation() { return location; }
        public void setLocation(LatLonPoint location) { this.location = location; }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearchV2(Context context, Query query) { this.query = query; }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) { this.listener = listener; }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> hits = new ArrayList<>();
        for (PoiItem p : ServiceSettings.places) {
            if (p.getTitle() != null && p.getTitle().contains(query.keyword)) hits.add(p);
        }
        LatLonPoint at = query.location;
        if (at != null && query.distanceSort) {
            hits.sort(Comparator.comparingDouble(p -> ServiceSettings.distance(at.getLatitude(), at.getLongitude(),
                p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude())));
        }
        ArrayList<PoiItemV2> page = new ArrayList<>();
        int from = (query.pageNum - 1) * query.pageSize;
        for (int i = from; i < hits.size() && i < from + query.pageSize; i++) {
            PoiItem p = hits.get(i);
            page.add(new PoiItemV2(p.getPoiId(), p.getLatLonPoint(), p.getTitle(), p.getSnippet()));
        }
        PoiResultV2 result = new PoiResultV2(page);
        OnPoiSearchListener l = listener;
        // Always code 1000, the SDK's success code; no search failure is reported.
        new Handler(Looper.getMainLooper()).post(() -> { if (l != null) l.onPoiSearched(result, 1000); });
    }
}
