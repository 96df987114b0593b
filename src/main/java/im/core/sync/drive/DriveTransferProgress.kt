package im.core.sync.drive

/** In-memory progress of one running transfer: its phase and the share of bytes done (0..1). */
data class DriveTransferProgress(val phase: Phase, val progress: Float) {
    enum class Phase { Uploading, Downloading }
}
