/*
 * Carries a validated status request; its hash mixes kind, text and expiry with factor 31, and a
 * null text adds zero.
 */
package im.core.presentation

/** 校验后的请求。expireAt ≤ 0 = 不过期。 */
data class WorkStatusRequest(
    val expireAt: Long,
    val kind: String,
    val text: String?,
) {
    override fun hashCode(): Int = (kind.hashCode() * 31 + (text?.hashCode() ?: 0)) * 31 + expireAt.hashCode()

    override fun toString(): String = "WorkStatusRequest(kind=$kind, text=$text, expireAt=$expireAt)"
}
