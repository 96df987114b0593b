// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.StreetNumber): street and house number.
package com.amap.api.services.geocoder;

public final class StreetNumber {
    private String street;
    private String number;

    public String getStreet() { return street; }
    public String getNumber() { return number; }
}
