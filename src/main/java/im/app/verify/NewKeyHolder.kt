/*
 * Groups repository, account, public key bytes and alias, matching newKeyPair's result.
 */
package im.app.verify

import im.core.presentation.Verify

internal class NewKeyHolder(
    override val repository: Verify,
    override val accountId: Long,
    override val publicKey: ByteArray,
    override val alias: String,
) : Verify.NewKey
