package im.app

/** Tells the account's client (its send queue) whether the account session has begun closing. */
fun interface AccountSessionTokenSource {
    fun closed(): Boolean
}
