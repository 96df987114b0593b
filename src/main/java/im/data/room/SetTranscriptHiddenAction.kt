/*
 * Saves a copy of the message with its flags replaced and returns the DAO's updated-row count.
 */
package im.data.room

class SetTranscriptHiddenAction(private val database: RoomImDatabase, private val message: MessageEntity, private val flags: Int) : suspend () -> Int {
  override suspend operator fun invoke(): Int {
    return database.messageDao.update(message.copy(localFlags = flags))
  }
}
