/*
 * Passes ticket, name and password to the auth API's signup call.
 */
package im.app

import im.data.network.AuthApi

/**
 * Redeems [ticket] to sign up a new account with [name] and [password],
 * returning the server's result.
 */
internal class SignupAction(
    private val ticket: String,
    private val name: String,
    private val password: String,
) {
    /**
     * The result is whatever signup returns; the literal 8 is passed unchanged.
     */
    suspend fun run(api: AuthApi) =
        api.signup(ticket, name, password, 8)
}
