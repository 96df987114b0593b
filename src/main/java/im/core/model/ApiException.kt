/*
 * Carries a numeric API error code with optional detail, retry timing and payload maps; code 404
 * with empty detail gives message "api error 404".
 */
package im.core.model

open class ApiException(
    val code: Int,
    val detail: String = "",
    val retryAfterSeconds: Int = 0,
    val nextChangeAt: Long = 0,
    /** Full business-error payload. */
    val data: Map<String, Any?> = emptyMap(),
    val strings: Map<String, Any?> = emptyMap(),
    val lists: Map<String, Any?> = emptyMap(),
) : Exception(if (detail.isEmpty()) "api error $code" else "api error $code: $detail")
