/*
 * Groups what a login returns: the stored session, user, every identity, account id and phone, and
 * status flags.
 */
package im.data.network

data class LoginResult(
    val session: StoredSession,
    val user: UserDto,
    /** 当前账号下的全部身份。 */
    val identities: List<IdentityEntry>,
    val listed: Boolean,
    val deactivateCancelled: Boolean,
    val accountId: Long,
    val accountPhone: String,
)
