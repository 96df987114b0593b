/*
 * Work status value with kind, text and expiry; the secondary constructor takes expireAt first and
 * reorders it into the primary order.
 */
package im.core.model

/** 工作状态。 */
data class WorkStatus(
    val kind: String,
    val text: String,
    val expireAt: Long,
) {
    constructor(expireAt: Long, kind: String, text: String) : this(kind, text, expireAt)
}
