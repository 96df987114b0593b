/*
 * A receiver whose registration-id callback forwards non-blank ids to VendorPush tagged "vivo".
 */
package im.app.push;

import android.content.Context;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import kotlin.text.StringsKt;

/** Receives the vivo registration id and hands non-blank ones to VendorPush. */
public final class VivoPushReceiver extends OpenClientPushMessageReceiver {
    public static final int $stable = 8;

    @Override
    public void onReceiveRegId(Context context, String regId) {
        register(regId);
    }

    // Null or blank ids are ignored.
    private final void register(String token) {
        // Ids go through untrimmed; StringsKt.isBlank rejects empty or whitespace-only ones, and
        // null is rejected before that check.
        String trimmed = token != null ? StringsKt.isBlank(token) ? null : token : null;
        if (trimmed != null) {
            VendorPush.INSTANCE.onToken("vivo", trimmed);
        }
    }
}
