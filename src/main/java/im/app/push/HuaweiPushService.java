/*
 * A push-service subclass whose token callbacks all funnel into register, which forwards non-blank
 * tokens to VendorPush tagged "huawei". Token errors are only logged at level W.
 */
package im.app.push;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;

import im.core.model.ImLog;

import kotlin.text.StringsKt;

/** Receives Huawei push tokens and hands non-blank ones to VendorPush. */
public final class HuaweiPushService extends HmsMessageService {
    public static final int $stable = 8;

    @Override
    public void onNewToken(String token) {
        register(token);
    }

    /**
     * The Bundle is ignored, so both overloads reach the same path.
     */
    @Override
    public void onNewToken(String token, Bundle bundle) {
        onNewToken(token);
    }

    @Override
    public void onTokenError(Exception e) {
        ImLog.sink.log('W', "VendorPush", "huawei token error", e);
    }

    // Null or blank tokens are ignored.
    private final void register(String token) {
        // The token passes on unchanged, surrounding whitespace included; only null or all-blank
        // values stop here.
        String trimmed = token != null ? StringsKt.isBlank(token) ? null : token : null;
        if (trimmed != null) {
            VendorPush.INSTANCE.onToken("huawei", trimmed);
        }
    }
}
