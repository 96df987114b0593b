/*
 * Collects call state so that the audio player is stopped on each change while a call is active.
 */
package im.app

internal suspend fun AccountSession.observeCalls() {
    calls.state.collect(AccountSessionCollector(this, AccountSessionCollector.KIND_CHAT_CALL))
}
