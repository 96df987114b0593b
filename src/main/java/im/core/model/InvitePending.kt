/*
 * A pending invite result: a ticket with its lifetime in seconds, the invite list and whether
 * signup is open.
 */
package im.core.model

data class InvitePending(
    val ticket: String,
    val expiresInSeconds: Int,
    val invites: ArrayList<*>,
    val signupOpen: Boolean
) {
    // 不输出 ticket 明文
    override fun toString(): String =
        "InvitePending(ticket=***, expiresIn=$expiresInSeconds, invites=$invites, signupOpen=$signupOpen)"
}
