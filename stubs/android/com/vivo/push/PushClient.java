// Stand-in for the vivo Push SDK (com.vivo.push.PushClient): the device is reported as unsupported, and turnOnPush/turnOffPush answer their listener at once with state 0.
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushActionListener;

public class PushClient {
    private PushClient() {
    }

    public static PushClient getInstance(Context context) {
        return new PushClient();
    }

    public void initialize(PushConfig config) {
    }

    public boolean isSupport() {
        return false;
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }

    public void turnOffPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }
}
