// Stand-in for the TRTC SDK (com.tencent.rtmp.video.ScreenCaptureService): the SDK's own screen-capture foreground service, an empty Service here.
package com.tencent.rtmp.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenCaptureService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
