// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.RegeocodeAddress): the address found for a point and the places around it.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;
import java.util.ArrayList;
import java.util.List;

public final class RegeocodeAddress {
    private String formatAddress = "";
    private String cityCode = "";
    /**
     * Never set in this stub, so these three getters give null; the SDK fills them from its
     * lookup.
     */
    private String building;
    private String neighborhood;
    private StreetNumber streetNumber;
    private List<PoiItem> pois = new ArrayList<>();

    public String getFormatAddress() { return formatAddress; }
    public void setFormatAddress(String formatAddress) { this.formatAddress = formatAddress; }
    public String getCityCode() { return cityCode; }
    public void setCityCode(String cityCode) { this.cityCode = cityCode; }
    public String getBuilding() { return building; }
    public String getNeighborhood() { return neighborhood; }
    public StreetNumber getStreetNumber() { return streetNumber; }
    public List<PoiItem> getPois() { return pois; }
    public void setPois(List<PoiItem> pois) { this.pois = pois; }
}
