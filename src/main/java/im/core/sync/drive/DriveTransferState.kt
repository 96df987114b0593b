package im.core.sync.drive

/** The [im.core.model.DriveTransfer.state] values of the transfer queue. */
object DriveTransferState {
    const val Pending = 1
    const val Running = 2
    const val Paused = 3
    const val Failed = 4
    const val Finished = 5
}
