package im.app.migrate

/** Host side: the code to show and the time it expires at. */
data class ShowingCode(
    val code: String,
    val expiresAt: Long,
) : State
