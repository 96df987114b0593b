/*
 * Applies one Message to storage, either as a strict update or as a find-or-insert keyed by cid
 * and clientMsgId.
 */
package im.data.room

import im.core.model.Message

class UpdateMessageAction(
  private val database: RoomImDatabase,
  private val message: Message,
  // 0: update the stored message; otherwise: find it or insert it and return its local id
  private val kind: Int,
) {
  /**
   * The result is Unit for kind 0 and a Long local id for any other kind, so callers must cast.
   */
  suspend operator fun invoke(): Any {
    return when (kind) {
      0 -> {
        updateExisting()
        Unit
      }
      else -> upsertAndGetId()
    }
  }

  private suspend fun updateExisting() {
    // Any row count other than exactly one, including zero for a missing row, is treated as
    // failure.
    if (database.messageDao.update(message.toEntity()) != 1) {
      throw IllegalStateException("message ${message.localId} not found")
    }
  }

  private suspend fun upsertAndGetId(): Long {
    // An existing match wins and is returned as is, without being overwritten by this message.
    database.messageDao.loadByCidAndClientMsgId(message.cid, message.clientMsgId)
      ?.let { return it.localId }
    // The local id is zeroed before insert, and the insert's result is the returned id.
    return database.messageDao.insert(message.copy(localId = 0L).toEntity())
  }
}
