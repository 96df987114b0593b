/*
 * Serializable read update; only ts has a default (0), so it alone may be absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReadUpdate(val cid: Long, val userId: Long, val readSeq: Long, val ts: Long = 0)
