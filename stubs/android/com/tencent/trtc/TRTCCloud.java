// Stand-in for the TRTC SDK (com.tencent.trtc.TRTCCloud): no media; enterRoom/exitRoom and screen capture answer their listener callbacks on the main thread, remoteUserEnterRoom plays a peer's device entering the room, the rest is recorded.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.ArrayList;
import java.util.List;

public class TRTCCloud {
    private static TRTCCloud instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TRTCCloudListener> listeners = new ArrayList<>();
    private final TXDeviceManager deviceManager = new TXDeviceManager() {
        @Override public int setAudioRoute(TXAudioRoute route) { audioRoute = route; return 0; }
        @Override public int switchCamera(boolean frontCamera) { TRTCCloud.this.frontCamera = frontCamera; return 0; }
    };

    public String roomId;
    public boolean localAudio;
    public boolean localAudioMuted;
    public boolean localPreview;
    public boolean frontCamera = true;
    public boolean screenCapture;
    public TXDeviceManager.TXAudioRoute audioRoute;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public void addListener(TRTCCloudListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    private interface Call { void on(TRTCCloudListener l); }

    private void post(Call call) {
        main.post(() -> {
            for (TRTCCloudListener l : new ArrayList<>(listeners)) call.on(l);
        });
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        roomId = params.strRoomId;
        // Always 1: in the SDK a positive result is the time in milliseconds taken to enter and a
        // negative one an error code, so entry never fails here.
        post(l -> l.onEnterRoom(1));
    }

    /** What the SDK reports when another member's device enters the room (the peer answering on its phone). */
    public void remoteUserEnterRoom(String userId) {
        post(l -> l.onRemoteUserEnterRoom(userId));
    }

    public void exitRoom() {
        roomId = null;
        post(l -> l.onExitRoom(0));
    }

    /**
     * These calls do nothing here, while the SDK applies encoder settings and draws video into the
     * given views.
     */
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {}

    public int enableEncSmallVideoStream(boolean enable, TRTCCloudDef.TRTCVideoEncParam smallVideoEncParam) { return 0; }

    public void startLocalAudio(int quality) { localAudio = true; }

    public void stopLocalAudio() { localAudio = false; }

    public void muteLocalAudio(boolean mute) { localAudioMuted = mute; }

    public void enableAudioVolumeEvaluation(boolean enable, TRTCCloudDef.TRTCAudioVolumeEvaluateParams params) {}

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        localPreview = true;
        this.frontCamera = frontCamera;
    }

    public void updateLocalView(TXCloudVideoView view) {}

    public void stopLocalPreview() { localPreview = false; }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {}

    public void updateRemoteView(String userId, int streamType, TXCloudVideoView view) {}

    public void stopRemoteView(String userId, int streamType) {}

    public void stopAllRemoteView() {}

    public int setRemoteVideoStreamType(String userId, int streamType) { return 0; }

    public int setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) { return 0; }

    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParams, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        screenCapture = true;
        post(l -> l.onScreenCaptureStarted());
    }

    public void stopScreenCapture() {
        if (!screenCapture) return;
        screenCapture = false;
        post(l -> l.onScreenCaptureStopped(0));
    }

    public TXDeviceManager getDeviceManager() { return deviceManager; }
}
