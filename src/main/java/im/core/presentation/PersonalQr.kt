/*
 * Parsed personal QR payload: a user id and an optional code.
 */
package im.core.presentation

class PersonalQr {
    data class Parsed(val userId: Long, val code: String?)
}
