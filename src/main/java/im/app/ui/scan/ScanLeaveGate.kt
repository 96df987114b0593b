/*
 * The state a QR or web login page shares with its scan, confirm and leave actions, so that a
 * code scanned but never confirmed is cancelled on the server exactly once, whichever of leaving
 * the page and the scan's answer comes last.
 */
package im.app.ui.scan

/** Plain flags, read and written on the main thread only. */
class ScanLeaveGate {
    /** The user left the page. */
    var gone = false

    /** The server accepted the scan. */
    var scanned = false

    /** A confirm is in flight. */
    var confirming = false

    /** The login went through. */
    var confirmed = false

    /** The cancel was sent. */
    var cancelSent = false
}
