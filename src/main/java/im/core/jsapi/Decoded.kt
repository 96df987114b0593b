/*
 * Sealed, so code that matches a decoded frame must handle both Call and Invalid.
 */
package im.core.jsapi

/** One decoded front-end frame. Call = a request to dispatch; Invalid = the id of a call that
 * failed validation, with error code 2. */
internal sealed interface Decoded {
    data class Call(val request: JsRequest) : Decoded
    data class Invalid(val id: String, val code: Int = 2) : Decoded
}
