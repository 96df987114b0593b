/*
 * Groups repository, account, public key bytes and alias, matching newKeyPair's result.
 */
package im.app.verify

import im.core.sync.OrgRepository

internal class NewKeyHolder(
    val repository: OrgRepository,
    val accountId: Long,
    val publicKey: ByteArray,
    val alias: String,
)
