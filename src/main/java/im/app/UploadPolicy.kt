package im.app

/** The server's clock as estimated on the device; the send queue stamps new messages with it. */
fun interface UploadPolicy {
    fun now(): Long
}
