/*
 * Closes the previous account session supplied at construction.
 */
package im.app

internal class SignedInCloseAction(
    private val previous: AccountSession,
) {
    suspend fun run() {
        previous.close()
    }
}
