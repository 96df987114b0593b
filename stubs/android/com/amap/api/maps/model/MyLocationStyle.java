// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.MyLocationStyle): how the own-location dot shows, only stored.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    private int type;
    private boolean show = true;

    public MyLocationStyle myLocationType(int type) { this.type = type; return this; }

    public MyLocationStyle showMyLocation(boolean show) { this.show = show; return this; }
}
