// Stand-in for the AMap 3D map SDK (com.amap.api.maps.MapsInitializer): takes the privacy consent; nothing to initialise here.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {}

    public static void updatePrivacyAgree(Context context, boolean agree) {}
}
