/*
 * A closed set of outcomes. Dropped carries the transport close code, Stop carries a StopReason,
 * and both Dropped and Replaced carry a stable flag.
 */
package im.core.network

    internal sealed interface Outcome {
        data object RetryNow : Outcome
        data class Dropped(val closeCode: Int, val stable: Boolean) : Outcome
        data class Replaced(val stable: Boolean) : Outcome
        data class Stop(val reason: StopReason) : Outcome
        data object Failed : Outcome
    }
