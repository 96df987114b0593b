package im.app.push

/**
 * Which vendor push channel this process opened: a session sets it once (started, opened) under
 * the switch's lock and logout clears it; [serial] runs the vendor calls off the caller's thread.
 */
class PushSwitch {
    var started = false
    var opened: String? = null
    lateinit var serial: (Runnable) -> Unit
}
