package im.core.sync

/** Outcome of [SyncEngine.fillGap]. */
sealed interface FillGapResult {
    /** Another fill of the same gap is running. */
    data object Busy : FillGapResult

    /** Nothing (more) can be filled. */
    data object NoMore : FillGapResult

    data class Failed(val error: Exception) : FillGapResult

    data class Filled(val count: Int) : FillGapResult
}
