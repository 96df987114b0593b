/*
 * Hands each value of VendorPush.token to onPushToken while the collection runs.
 */
package im.app

import im.app.push.VendorPush

/** Forwards every vendor push token change to the session. */
internal suspend fun AccountSession.start9() {
    VendorPush.token.collect { pushToken -> onPushToken(pushToken) }
}
