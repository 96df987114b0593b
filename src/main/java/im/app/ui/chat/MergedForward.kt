package im.app.ui.chat

import im.core.protocol.ChatRecordContent

/** A merged-forward entry: an optional notice text and the forwarded chat record. */
data class MergedForward(val notice: String?, val record: ChatRecordContent?)
