/*
 * Comparators that order selected messages by server seq and mentions by their text offset.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.protocol.Mention

// A message without a positive seq sorts last.
internal val SelectedMessagesComparator = compareBy<Message> { it.msgSeq.takeIf { s -> s > 0 } ?: Long.MAX_VALUE }

/**
 * With a stable sort such as sortedWith, mentions at equal offsets keep their input order.
 */
internal val MentionOffsetComparator = compareBy<Mention> { it.offset }
