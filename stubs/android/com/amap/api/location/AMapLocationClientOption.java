// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocationClientOption): the options the app sets on a client.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private boolean onceLocationLatest;
    private boolean needAddress = true;
    private boolean sensorEnable;
    private long interval = 2000L;
    private long httpTimeOut = 30000L;

    public AMapLocationMode getLocationMode() { return locationMode; }
    /**
     * These setters return nothing, whereas the SDK's setters return the option itself so that
     * calls can be chained.
     */
    public void setLocationMode(AMapLocationMode mode) { this.locationMode = mode; }
    public boolean isOnceLocation() { return onceLocation; }
    public void setOnceLocation(boolean once) { this.onceLocation = once; }
    public boolean isOnceLocationLatest() { return onceLocationLatest; }
    public void setOnceLocationLatest(boolean latest) { this.onceLocationLatest = latest; }
    public boolean isNeedAddress() { return needAddress; }
    public void setNeedAddress(boolean need) { this.needAddress = need; }
    public boolean isSensorEnable() { return sensorEnable; }
    public void setSensorEnable(boolean enable) { this.sensorEnable = enable; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public long getHttpTimeOut() { return httpTimeOut; }
    public void setHttpTimeOut(long timeout) { this.httpTimeOut = timeout; }
}
