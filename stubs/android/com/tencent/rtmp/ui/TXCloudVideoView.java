// Stand-in for the TRTC SDK (com.tencent.rtmp.ui.TXCloudVideoView): the render view, a plain FrameLayout with no video.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
