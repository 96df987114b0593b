// Stand-in for the TRTC SDK (com.tencent.liteav.device.TXDeviceManager): audio route and camera switch, remembered but not acted on.
package com.tencent.liteav.device;

public interface TXDeviceManager {
    enum TXAudioRoute { TXAudioRouteSpeakerphone, TXAudioRouteEarpiece }

    int setAudioRoute(TXAudioRoute route);

    int switchCamera(boolean frontCamera);
}
