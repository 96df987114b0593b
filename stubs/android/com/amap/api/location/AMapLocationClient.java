// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocationClient): no positioning here; it answers on the main thread with the location the run sets in `fix` (error 12 while none is set), once or every interval until stopped.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    /** The location this stand-in reports; set by the run. */
    public static volatile AMapLocation fix;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {}

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {}

    public static void updatePrivacyAgree(Context context, boolean agree) {}

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void startLocation() {
        started = true;
        handler.post(this::deliver);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver() {
        if (!started || listener == null) return;
        AMapLocation set = fix;
        AMapLocation loc;
        if (set == null) {
            loc = new AMapLocation("lbs");
            loc.setErrorCode(12);
            loc.setErrorInfo("no location set");
        } else {
            loc = new AMapLocation(set);
            loc.setErrorCode(set.getErrorCode());
            loc.setErrorInfo(set.getErrorInfo());
            loc.setProvince(set.getProvince());
            loc.setCity(set.getCity());
            loc.setDistrict(set.getDistrict());
            loc.setStreet(set.getStreet());
            loc.setStreetNum(set.getStreetNum());
            loc.setAddress(set.getAddress());
        }
        listener.onLocationChanged(loc);
        if (started && !option.isOnceLocation()) handler.postDelayed(this::deliver, option.getInterval());
    }
}
