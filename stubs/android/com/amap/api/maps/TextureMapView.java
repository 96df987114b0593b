// Stand-in for the AMap 3D map SDK (com.amap.api.maps.TextureMapView): a plain view with no map tiles; its AMap keeps the camera and markers it is given.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final AMap map = new AMap(this);

    public TextureMapView(Context context) { super(context); }

    public AMap getMap() { return map; }

    public void onCreate(Bundle state) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onSaveInstanceState(Bundle state) {}
}
