// Stand-in for the TRTC SDK (com.tencent.trtc.TRTCCloudListener): the callbacks the app overrides, all empty by default.
package com.tencent.trtc;

import android.os.Bundle;
import java.util.ArrayList;

/**
 * The TRTCCloud stub fires only onEnterRoom, onExitRoom, onRemoteUserEnterRoom and the two
 * screen-capture callbacks.
 */
public abstract class TRTCCloudListener {
    public void onError(int errCode, String errMsg, Bundle extraInfo) {}
    public void onEnterRoom(long result) {}
    public void onExitRoom(int reason) {}
    public void onConnectionLost() {}
    public void onConnectionRecovery() {}
    public void onRemoteUserEnterRoom(String userId) {}
    public void onRemoteUserLeaveRoom(String userId, int reason) {}
    public void onUserVideoAvailable(String userId, boolean available) {}
    public void onUserSubStreamAvailable(String userId, boolean available) {}
    public void onUserAudioAvailable(String userId, boolean available) {}
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}
    public void onScreenCaptureStarted() {}
    public void onScreenCaptureStopped(int reason) {}
}
