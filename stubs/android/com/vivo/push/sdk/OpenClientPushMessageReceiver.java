// Stand-in for the vivo Push SDK (com.vivo.push.sdk.OpenClientPushMessageReceiver): a plain broadcast receiver whose onReceiveRegId the vivo service would call; nothing calls it here.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
