package im.core.sync

/**
 * One page of message history, together with the [retainedFromSeq]
 * sequence number returned with it.
 */
data class MessagePage<T : Any>(
    val items: List<T>,
    val retainedFromSeq: Long,
)
