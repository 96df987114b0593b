// Stand-in for the TRTC SDK (com.tencent.trtc.TRTCCloudDef): the constants and parameter classes the app passes to TRTCCloud.
package com.tencent.trtc;

/**
 * Of these fields, the TRTCCloud stub reads only TRTCParams.strRoomId; the rest are carried but
 * have no effect here.
 */
public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_STREAM_TYPE_SMALL = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_SUB = 2;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public String strRoomId;
        public String privateMapKey;
        public int role;
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
        public int minVideoBitrate;
        public boolean enableAdjustRes;
    }

    public static class TRTCAudioVolumeEvaluateParams {
        public int interval;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }

    public static class TRTCScreenShareParams {
        public android.media.projection.MediaProjection mediaProjection;
    }

    public static class TRTCRenderParams {
        public int fillMode;
    }
}
