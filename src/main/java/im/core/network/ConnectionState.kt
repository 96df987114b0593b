/*
 * Models connection lifecycle stages; only Connected carries the auth response, while WaitingRetry
 * records the attempt count and delay.
 */
package im.core.network

import im.core.protocol.AuthResp

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Connecting : ConnectionState
    data class Connected(val auth: AuthResp) : ConnectionState
    data class WaitingRetry(val attempt: Int, val delayMs: Long) : ConnectionState
    data class Stopped(val reason: StopReason) : ConnectionState
}
