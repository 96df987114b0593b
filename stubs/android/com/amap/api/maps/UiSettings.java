// Stand-in for the AMap 3D map SDK (com.amap.api.maps.UiSettings): the control and gesture switches, only stored.
package com.amap.api.maps;

/**
 * The switches are only stored for reading back; the AMap SDK shows, hides or blocks the matching
 * controls and gestures.
 */
public class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean scaleControlsEnabled;

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public void setZoomControlsEnabled(boolean on) { zoomControlsEnabled = on; }
    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
    public void setMyLocationButtonEnabled(boolean on) { myLocationButtonEnabled = on; }
    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
    public void setRotateGesturesEnabled(boolean on) { rotateGesturesEnabled = on; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
    public void setTiltGesturesEnabled(boolean on) { tiltGesturesEnabled = on; }
    public boolean isScaleControlsEnabled() { return scaleControlsEnabled; }
    public void setScaleControlsEnabled(boolean on) { scaleControlsEnabled = on; }
}
