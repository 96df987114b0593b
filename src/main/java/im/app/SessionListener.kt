package im.app

/** The device clock, as the account's client reads it. */
fun interface SessionListener {
    fun now(): Long
}
