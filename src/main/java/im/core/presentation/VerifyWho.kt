/*
 * Identifies who is verifying: account, user, device and phone.
 */
package im.core.presentation

data class VerifyWho(val accountId: Long, val userId: Long, val deviceId: String, val phone: String) {
    /**
     * Same fields, with deviceId first.
     */
    constructor(deviceId: String, accountId: Long, userId: Long, phone: String) :
        this(accountId, userId, deviceId, phone)
}
