/*
 * Runs one database action chosen by classId, with that action's input passed as the untyped
 * param. Most branches take a SQLiteConnection and prepare one fixed SQL statement. They either
 * step it once to empty a table and return Unit, or step it row by row, copy each row's columns
 * into an entity, and return the list. The statement is closed in a finally block, including when
 * a read or a cast inside the try throws. The last branches never touch the database: they check
 * or pass through param, draw a random number, or pick a dispatcher out of a coroutine context
 * element.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Each instance performs one action: classId is fixed at construction and read again on every
 * invoke. The caller must pass the param type that branch casts to. A mismatched param throws at
 * that cast instead of returning a value.
 */
class AppDaoImplLambda1 constructor(
  @JvmField val classId: Int,
) : Function1<Any?, Any?> {
  /**
   * The when has no fall-through. Every branch returns from invoke directly, so the matched
   * branch's value is the whole result.
   */
  override operator fun invoke(param: Any?): Any? {
	when (classId) {
	  0 -> {
		// The cast comes before prepare, so a param that is not a SQLiteConnection throws before
		// any statement exists and nothing is left to close.
		val _connection: SQLiteConnection = param as SQLiteConnection
		// A DELETE with no WHERE removes every row of app. It reports no count of removed rows to
		// the caller.
		val _sql: String = "DELETE FROM app"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  // One step runs the DELETE to completion. Its Boolean result is ignored, because a
		  // DELETE produces no rows to iterate.
		  _stmt.step()
		  // Returning inside try still runs the finally, so the statement is closed before Unit
		  // reaches the caller.
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  1 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Sorts by newest published_at first. announcement_id DESC fixes the order of
		// announcements published at the same moment: ids 12 and 9, both at time 100, come out 12
		// then 9.
		val _sql: String = "SELECT * FROM announcement ORDER BY published_at DESC, announcement_id DESC"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  // Column indices are resolved by name once, before the first step. The loop then reads
		  // by number, so the column order of SELECT * does not matter. A name absent from the
		  // result fails here, before any row is read.
		  val _columnIndexOfAnnouncementId: Int = getColumnIndexOrThrow(_stmt, "announcement_id")
		  val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
		  val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "source_name")
		  val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisher_name")
		  val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
		  val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
		  val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
		  val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "published_at")
		  val _columnIndexOfExpireAt: Int = getColumnIndexOrThrow(_stmt, "expire_at")
		  val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "read_at")
		  val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "acked_at")
		  val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
		  // The list starts empty and grows one entity per row, so an empty table returns an empty
		  // list, not null.
		  val _result: MutableList<AnnouncementEntity> = mutableListOf()
		  // step() moves to the next row and returns false after the last one. The loop body
		  // therefore runs exactly once per matching row.
		  while (_stmt.step()) {
			val _item: AnnouncementEntity
			val _tmpAnnouncementId: Long
			_tmpAnnouncementId = _stmt.getLong(_columnIndexOfAnnouncementId)
			val _tmpSource: String
			_tmpSource = _stmt.getText(_columnIndexOfSource)
			val _tmpSourceName: String
			_tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
			val _tmpPublisherName: String
			_tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
			val _tmpTitle: String
			_tmpTitle = _stmt.getText(_columnIndexOfTitle)
			val _tmpBody: String
			_tmpBody = _stmt.getText(_columnIndexOfBody)
			val _tmpLevel: Int
			// Integer columns typed Int in the entity are read as Long and narrowed. A stored
			// value outside the Int range keeps only its low 32 bits: 4294967297 becomes 1.
			_tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
			val _tmpPublishedAt: Long
			_tmpPublishedAt = _stmt.getLong(_columnIndexOfPublishedAt)
			val _tmpExpireAt: Long
			_tmpExpireAt = _stmt.getLong(_columnIndexOfExpireAt)
			val _tmpReadAt: Long
			_tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
			val _tmpAckedAt: Long
			_tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
			val _tmpCoverUrl: String
			// Text columns other than message transcripts are read straight into non-null Strings,
			// with no isNull check before the read.
			_tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
			// Arguments are positional and follow the AnnouncementEntity constructor, which here
			// matches the lookup order above.
			_item = AnnouncementEntity(_tmpAnnouncementId,_tmpSource,_tmpSourceName,_tmpPublisherName,_tmpTitle,_tmpBody,_tmpLevel,_tmpPublishedAt,_tmpExpireAt,_tmpReadAt,_tmpAckedAt,_tmpCoverUrl)
			_result.add(_item)
		  }
		  // The return happens inside try, so the statement is closed only after the whole list
		  // has been built.
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  2 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders apps by sort ascending, with app_id breaking ties: sort 0 with ids 7 and 3 yields
		// 3 then 7. This is the read counterpart of the fifteen columns AppDao_Impl binds.
		val _sql: String = "SELECT * FROM app ORDER BY sort, app_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  // These fifteen lookups mirror the placeholder order in AppDao_Impl. A column added
		  // there must also be looked up and passed on here.
		  val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
		  val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
		  val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
		  val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
		  val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
		  val _columnIndexOfHomepageUrl: Int = getColumnIndexOrThrow(_stmt, "homepage_url")
		  val _columnIndexOfScopes: Int = getColumnIndexOrThrow(_stmt, "scopes")
		  val _columnIndexOfDomainWhitelist: Int = getColumnIndexOrThrow(_stmt, "domain_whitelist")
		  val _columnIndexOfBadge: Int = getColumnIndexOrThrow(_stmt, "badge")
		  val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
		  val _columnIndexOfFavoriteSort: Int = getColumnIndexOrThrow(_stmt, "favorite_sort")
		  val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
		  val _columnIndexOfBotUserId: Int = getColumnIndexOrThrow(_stmt, "bot_user_id")
		  val _columnIndexOfMenu: Int = getColumnIndexOrThrow(_stmt, "menu")
		  val _columnIndexOfPcHomepageUrl: Int = getColumnIndexOrThrow(_stmt, "pc_homepage_url")
		  val _result: MutableList<AppEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: AppEntity
			val _tmpAppId: Long
			_tmpAppId = _stmt.getLong(_columnIndexOfAppId)
			val _tmpName: String
			_tmpName = _stmt.getText(_columnIndexOfName)
			val _tmpIcon: String
			_tmpIcon = _stmt.getText(_columnIndexOfIcon)
			val _tmpDescription: String
			_tmpDescription = _stmt.getText(_columnIndexOfDescription)
			val _tmpCategory: String
			_tmpCategory = _stmt.getText(_columnIndexOfCategory)
			val _tmpHomepageUrl: String
			_tmpHomepageUrl = _stmt.getText(_columnIndexOfHomepageUrl)
			val _tmpScopes: String
			_tmpScopes = _stmt.getText(_columnIndexOfScopes)
			val _tmpDomainWhitelist: String
			_tmpDomainWhitelist = _stmt.getText(_columnIndexOfDomainWhitelist)
			val _tmpBadge: Int
			_tmpBadge = _stmt.getLong(_columnIndexOfBadge).toInt()
			val _tmpIsFavorite: Int
			// is_favorite is read into an Int like the other flags here, matching the Int that
			// AppDao_Impl widens to Long when writing.
			_tmpIsFavorite = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
			val _tmpFavoriteSort: Int
			_tmpFavoriteSort = _stmt.getLong(_columnIndexOfFavoriteSort).toInt()
			val _tmpSort: Int
			_tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
			val _tmpBotUserId: Long
			_tmpBotUserId = _stmt.getLong(_columnIndexOfBotUserId)
			val _tmpMenu: String
			_tmpMenu = _stmt.getText(_columnIndexOfMenu)
			val _tmpPcHomepageUrl: String
			_tmpPcHomepageUrl = _stmt.getText(_columnIndexOfPcHomepageUrl)
			// The fifteen values are passed in the same order AppDao_Impl binds them, from appId
			// through pcHomepageUrl.
			_item = AppEntity(_tmpAppId,_tmpName,_tmpIcon,_tmpDescription,_tmpCategory,_tmpHomepageUrl,_tmpScopes,_tmpDomainWhitelist,_tmpBadge,_tmpIsFavorite,_tmpFavoriteSort,_tmpSort,_tmpBotUserId,_tmpMenu,_tmpPcHomepageUrl)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  3 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Empties calendar_event completely. Like the other DELETE branches, it returns Unit
		// whether or not any rows existed.
		val _sql: String = "DELETE FROM calendar_event"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  4 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders events by start_at, with event_id settling equal starts, so events beginning at
		// the same instant keep a stable order.
		val _sql: String = "SELECT * FROM calendar_event ORDER BY start_at, event_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  // Thirteen columns are looked up and then passed to CalendarEventEntity in the same
		  // sequence.
		  val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
		  val _columnIndexOfOrganizerId: Int = getColumnIndexOrThrow(_stmt, "organizer_id")
		  val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
		  val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "start_at")
		  val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "end_at")
		  val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "all_day")
		  val _columnIndexOfMeeting: Int = getColumnIndexOrThrow(_stmt, "meeting")
		  val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
		  val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
		  val _columnIndexOfReminders: Int = getColumnIndexOrThrow(_stmt, "reminders")
		  val _columnIndexOfAttendees: Int = getColumnIndexOrThrow(_stmt, "attendees")
		  val _columnIndexOfMyRsvp: Int = getColumnIndexOrThrow(_stmt, "my_rsvp")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _result: MutableList<CalendarEventEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: CalendarEventEntity
			val _tmpEventId: Long
			_tmpEventId = _stmt.getLong(_columnIndexOfEventId)
			val _tmpOrganizerId: Long
			_tmpOrganizerId = _stmt.getLong(_columnIndexOfOrganizerId)
			val _tmpTitle: String
			_tmpTitle = _stmt.getText(_columnIndexOfTitle)
			val _tmpStartAt: Long
			_tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
			val _tmpEndAt: Long
			_tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
			val _tmpAllDay: Int
			// all_day and meeting are integer columns read as Int. They are not converted to
			// Boolean at this point.
			_tmpAllDay = _stmt.getLong(_columnIndexOfAllDay).toInt()
			val _tmpMeeting: Int
			_tmpMeeting = _stmt.getLong(_columnIndexOfMeeting).toInt()
			val _tmpLocation: String
			_tmpLocation = _stmt.getText(_columnIndexOfLocation)
			val _tmpNotes: String
			_tmpNotes = _stmt.getText(_columnIndexOfNotes)
			val _tmpReminders: String
			_tmpReminders = _stmt.getText(_columnIndexOfReminders)
			val _tmpAttendees: String
			_tmpAttendees = _stmt.getText(_columnIndexOfAttendees)
			val _tmpMyRsvp: Int
			_tmpMyRsvp = _stmt.getLong(_columnIndexOfMyRsvp).toInt()
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			// All thirteen values are passed positionally. The adjacent Long pairs startAt/endAt
			// and eventId/organizerId would still compile if swapped, so check the order against
			// the constructor.
			_item = CalendarEventEntity(_tmpEventId,_tmpOrganizerId,_tmpTitle,_tmpStartAt,_tmpEndAt,_tmpAllDay,_tmpMeeting,_tmpLocation,_tmpNotes,_tmpReminders,_tmpAttendees,_tmpMyRsvp,_tmpUpdatedAt)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  5 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// There is no ORDER BY, so conversations come back in whatever order SQLite scans them. A
		// caller that needs a stable order has to sort the list itself.
		val _sql: String = "SELECT * FROM conversation"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  // Twenty-eight columns are looked up here. Renaming any of them in the table requires
		  // the same rename in these lookups, or this branch throws on its first call.
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
		  val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peer_id")
		  val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
		  // The sequence columns synced_seq, min_seq, remote_max_seq, min_visible_seq and
		  // retained_from_seq are all read as plain Long, with no range checks or relationships
		  // enforced between them.
		  val _columnIndexOfSyncedSeq: Int = getColumnIndexOrThrow(_stmt, "synced_seq")
		  val _columnIndexOfMinSeq: Int = getColumnIndexOrThrow(_stmt, "min_seq")
		  val _columnIndexOfRemoteMaxSeq: Int = getColumnIndexOrThrow(_stmt, "remote_max_seq")
		  val _columnIndexOfMinVisibleSeq: Int = getColumnIndexOrThrow(_stmt, "min_visible_seq")
		  val _columnIndexOfRetainedFromSeq: Int = getColumnIndexOrThrow(_stmt, "retained_from_seq")
		  val _columnIndexOfHasMoreHistory: Int = getColumnIndexOrThrow(_stmt, "has_more_history")
		  val _columnIndexOfReadSeq: Int = getColumnIndexOrThrow(_stmt, "read_seq")
		  val _columnIndexOfPeerReadSeq: Int = getColumnIndexOrThrow(_stmt, "peer_read_seq")
		  val _columnIndexOfMentionSeq: Int = getColumnIndexOrThrow(_stmt, "mention_seq")
		  val _columnIndexOfIsTop: Int = getColumnIndexOrThrow(_stmt, "is_top")
		  val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "is_muted")
		  val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "is_deleted")
		  val _columnIndexOfIsMember: Int = getColumnIndexOrThrow(_stmt, "is_member")
		  val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "marked_unread")
		  val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
		  val _columnIndexOfLastMsgSeq: Int = getColumnIndexOrThrow(_stmt, "last_msg_seq")
		  val _columnIndexOfLastMsgTs: Int = getColumnIndexOrThrow(_stmt, "last_msg_ts")
		  val _columnIndexOfLastMsgSummary: Int = getColumnIndexOrThrow(_stmt, "last_msg_summary")
		  val _columnIndexOfLastMsgStatus: Int = getColumnIndexOrThrow(_stmt, "last_msg_status")
		  val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
		  val _columnIndexOfDraftTs: Int = getColumnIndexOrThrow(_stmt, "draft_ts")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _columnIndexOfLeftLocally: Int = getColumnIndexOrThrow(_stmt, "left_locally")
		  val _columnIndexOfArchiveDays: Int = getColumnIndexOrThrow(_stmt, "archive_days")
		  val _result: MutableList<ConversationEntity> = mutableListOf()
		  // Each iteration reads one row in full before building the entity, so the column reads
		  // may run in any order within an iteration.
		  while (_stmt.step()) {
			val _item: ConversationEntity
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpType: Int
			_tmpType = _stmt.getLong(_columnIndexOfType).toInt()
			val _tmpPeerId: Long
			_tmpPeerId = _stmt.getLong(_columnIndexOfPeerId)
			val _tmpGroupId: Long
			_tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
			val _tmpSyncedSeq: Long
			_tmpSyncedSeq = _stmt.getLong(_columnIndexOfSyncedSeq)
			val _tmpMinSeq: Long
			_tmpMinSeq = _stmt.getLong(_columnIndexOfMinSeq)
			val _tmpRemoteMaxSeq: Long
			_tmpRemoteMaxSeq = _stmt.getLong(_columnIndexOfRemoteMaxSeq)
			val _tmpMinVisibleSeq: Long
			_tmpMinVisibleSeq = _stmt.getLong(_columnIndexOfMinVisibleSeq)
			val _tmpRetainedFromSeq: Long
			_tmpRetainedFromSeq = _stmt.getLong(_columnIndexOfRetainedFromSeq)
			val _tmpHasMoreHistory: Int
			// has_more_history, is_top, is_muted, is_deleted, is_member, marked_unread and
			// left_locally are integer flags read as Int, not converted to Boolean.
			_tmpHasMoreHistory = _stmt.getLong(_columnIndexOfHasMoreHistory).toInt()
			val _tmpReadSeq: Long
			_tmpReadSeq = _stmt.getLong(_columnIndexOfReadSeq)
			val _tmpPeerReadSeq: Long
			_tmpPeerReadSeq = _stmt.getLong(_columnIndexOfPeerReadSeq)
			val _tmpMentionSeq: Long
			_tmpMentionSeq = _stmt.getLong(_columnIndexOfMentionSeq)
			val _tmpIsTop: Int
			_tmpIsTop = _stmt.getLong(_columnIndexOfIsTop).toInt()
			val _tmpIsMuted: Int
			_tmpIsMuted = _stmt.getLong(_columnIndexOfIsMuted).toInt()
			val _tmpIsDeleted: Int
			_tmpIsDeleted = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
			val _tmpIsMember: Int
			_tmpIsMember = _stmt.getLong(_columnIndexOfIsMember).toInt()
			val _tmpMarkedUnread: Int
			_tmpMarkedUnread = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
			val _tmpVersion: Long
			_tmpVersion = _stmt.getLong(_columnIndexOfVersion)
			val _tmpLastMsgSeq: Long
			_tmpLastMsgSeq = _stmt.getLong(_columnIndexOfLastMsgSeq)
			val _tmpLastMsgTs: Long
			_tmpLastMsgTs = _stmt.getLong(_columnIndexOfLastMsgTs)
			val _tmpLastMsgSummary: String
			_tmpLastMsgSummary = _stmt.getText(_columnIndexOfLastMsgSummary)
			val _tmpLastMsgStatus: Int
			_tmpLastMsgStatus = _stmt.getLong(_columnIndexOfLastMsgStatus).toInt()
			val _tmpDraft: String
			_tmpDraft = _stmt.getText(_columnIndexOfDraft)
			val _tmpDraftTs: Long
			_tmpDraftTs = _stmt.getLong(_columnIndexOfDraftTs)
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			val _tmpLeftLocally: Int
			_tmpLeftLocally = _stmt.getLong(_columnIndexOfLeftLocally).toInt()
			val _tmpArchiveDays: Int
			_tmpArchiveDays = _stmt.getLong(_columnIndexOfArchiveDays).toInt()
			// The constructor receives all twenty-eight values positionally. Many neighbouring
			// parameters share the type Long or Int, so a mismatch in order would compile silently
			// and store values in the wrong fields.
			_item = ConversationEntity(_tmpCid,_tmpType,_tmpPeerId,_tmpGroupId,_tmpSyncedSeq,_tmpMinSeq,_tmpRemoteMaxSeq,_tmpMinVisibleSeq,_tmpRetainedFromSeq,_tmpHasMoreHistory,_tmpReadSeq,_tmpPeerReadSeq,_tmpMentionSeq,_tmpIsTop,_tmpIsMuted,_tmpIsDeleted,_tmpIsMember,_tmpMarkedUnread,_tmpVersion,_tmpLastMsgSeq,_tmpLastMsgTs,_tmpLastMsgSummary,_tmpLastMsgStatus,_tmpDraft,_tmpDraftTs,_tmpUpdatedAt,_tmpLeftLocally,_tmpArchiveDays)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  6 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders transfers oldest first by created_at, with task_id breaking ties. task_id is
		// text, so ties sort by text comparison: "b10" comes before "b9".
		val _sql: String = "SELECT * FROM drive_transfer ORDER BY created_at, task_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
		  val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
		  val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
		  val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
		  val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parent_id")
		  val _columnIndexOfOnConflict: Int = getColumnIndexOrThrow(_stmt, "on_conflict")
		  val _columnIndexOfHoldId: Int = getColumnIndexOrThrow(_stmt, "hold_id")
		  val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
		  val _columnIndexOfObjectKey: Int = getColumnIndexOrThrow(_stmt, "object_key")
		  val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "upload_id")
		  val _columnIndexOfParts: Int = getColumnIndexOrThrow(_stmt, "parts")
		  val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "node_id")
		  val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
		  val _columnIndexOfDoneBytes: Int = getColumnIndexOrThrow(_stmt, "done_bytes")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _result: MutableList<DriveTransferEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: DriveTransferEntity
			val _tmpTaskId: String
			// task_id is a text key here, read with getText rather than getLong as the numeric ids
			// of the other tables are.
			_tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
			val _tmpDirection: Int
			_tmpDirection = _stmt.getLong(_columnIndexOfDirection).toInt()
			val _tmpState: Int
			_tmpState = _stmt.getLong(_columnIndexOfState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpName: String
			_tmpName = _stmt.getText(_columnIndexOfName)
			val _tmpSize: Long
			// size and done_bytes are read as Long without narrowing, so byte counts above the Int
			// range are kept intact.
			_tmpSize = _stmt.getLong(_columnIndexOfSize)
			val _tmpParentId: Long
			_tmpParentId = _stmt.getLong(_columnIndexOfParentId)
			val _tmpOnConflict: String
			_tmpOnConflict = _stmt.getText(_columnIndexOfOnConflict)
			val _tmpHoldId: Long
			_tmpHoldId = _stmt.getLong(_columnIndexOfHoldId)
			val _tmpSha256: String
			_tmpSha256 = _stmt.getText(_columnIndexOfSha256)
			val _tmpObjectKey: String
			_tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey)
			val _tmpUploadId: String
			_tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
			val _tmpParts: String
			_tmpParts = _stmt.getText(_columnIndexOfParts)
			val _tmpNodeId: Long
			_tmpNodeId = _stmt.getLong(_columnIndexOfNodeId)
			val _tmpVersionId: Long
			_tmpVersionId = _stmt.getLong(_columnIndexOfVersionId)
			val _tmpDoneBytes: Long
			_tmpDoneBytes = _stmt.getLong(_columnIndexOfDoneBytes)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			// Nineteen values are passed in lookup order to DriveTransferEntity.
			_item = DriveTransferEntity(_tmpTaskId,_tmpDirection,_tmpState,_tmpLocalPath,_tmpName,_tmpSize,_tmpParentId,_tmpOnConflict,_tmpHoldId,_tmpSha256,_tmpObjectKey,_tmpUploadId,_tmpParts,_tmpNodeId,_tmpVersionId,_tmpDoneBytes,_tmpErrorCode,_tmpCreatedAt,_tmpUpdatedAt)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  7 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Empties the favorite table. This branch deletes no rows in other tables.
		val _sql: String = "DELETE FROM favorite"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  8 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders favorites newest first by created_at. favorite_id DESC orders favorites saved in
		// the same instant.
		val _sql: String = "SELECT * FROM favorite ORDER BY created_at DESC, favorite_id DESC"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfFavoriteId: Int = getColumnIndexOrThrow(_stmt, "favorite_id")
		  val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfSrcCid: Int = getColumnIndexOrThrow(_stmt, "src_cid")
		  val _columnIndexOfSrcSeq: Int = getColumnIndexOrThrow(_stmt, "src_seq")
		  val _columnIndexOfSrcConvType: Int = getColumnIndexOrThrow(_stmt, "src_conv_type")
		  val _columnIndexOfSrcConvName: Int = getColumnIndexOrThrow(_stmt, "src_conv_name")
		  val _columnIndexOfSrcSenderId: Int = getColumnIndexOrThrow(_stmt, "src_sender_id")
		  val _columnIndexOfSrcSenderName: Int = getColumnIndexOrThrow(_stmt, "src_sender_name")
		  val _columnIndexOfSrcTs: Int = getColumnIndexOrThrow(_stmt, "src_ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _result: MutableList<FavoriteEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: FavoriteEntity
			val _tmpFavoriteId: Long
			_tmpFavoriteId = _stmt.getLong(_columnIndexOfFavoriteId)
			val _tmpType: String
			// type is read as text in this table, unlike the integer type columns of conversation
			// and group_info.
			_tmpType = _stmt.getText(_columnIndexOfType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpSrcCid: Long
			_tmpSrcCid = _stmt.getLong(_columnIndexOfSrcCid)
			val _tmpSrcSeq: Long
			_tmpSrcSeq = _stmt.getLong(_columnIndexOfSrcSeq)
			val _tmpSrcConvType: Int
			_tmpSrcConvType = _stmt.getLong(_columnIndexOfSrcConvType).toInt()
			val _tmpSrcConvName: String
			_tmpSrcConvName = _stmt.getText(_columnIndexOfSrcConvName)
			val _tmpSrcSenderId: Long
			_tmpSrcSenderId = _stmt.getLong(_columnIndexOfSrcSenderId)
			val _tmpSrcSenderName: String
			_tmpSrcSenderName = _stmt.getText(_columnIndexOfSrcSenderName)
			val _tmpSrcTs: Long
			_tmpSrcTs = _stmt.getLong(_columnIndexOfSrcTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			// Eleven values are passed positionally. The src_ fields are copied as stored, with no
			// lookup of the conversation or sender they name.
			_item = FavoriteEntity(_tmpFavoriteId,_tmpType,_tmpContent,_tmpSrcCid,_tmpSrcSeq,_tmpSrcConvType,_tmpSrcConvName,_tmpSrcSenderId,_tmpSrcSenderName,_tmpSrcTs,_tmpCreatedAt)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  9 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Empties tenant_link. The returned Unit carries no count of deleted rows.
		val _sql: String = "DELETE FROM tenant_link"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  10 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Sorted by tenant_name as text, then link_id, so links sharing a tenant name sit next to
		// each other in ascending link_id order.
		val _sql: String = "SELECT * FROM tenant_link ORDER BY tenant_name, link_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfLinkId: Int = getColumnIndexOrThrow(_stmt, "link_id")
		  val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenant_id")
		  val _columnIndexOfTenantName: Int = getColumnIndexOrThrow(_stmt, "tenant_name")
		  val _columnIndexOfTenantKind: Int = getColumnIndexOrThrow(_stmt, "tenant_kind")
		  val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
		  val _columnIndexOfMemberIds: Int = getColumnIndexOrThrow(_stmt, "member_ids")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _result: MutableList<TenantLinkEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: TenantLinkEntity
			val _tmpLinkId: Long
			_tmpLinkId = _stmt.getLong(_columnIndexOfLinkId)
			val _tmpTenantId: Long
			_tmpTenantId = _stmt.getLong(_columnIndexOfTenantId)
			val _tmpTenantName: String
			_tmpTenantName = _stmt.getText(_columnIndexOfTenantName)
			val _tmpTenantKind: Int
			_tmpTenantKind = _stmt.getLong(_columnIndexOfTenantKind).toInt()
			val _tmpDirection: String
			// direction is read with getText here but with getLong in drive_transfer. Each branch
			// uses the getter that matches its own column.
			_tmpDirection = _stmt.getText(_columnIndexOfDirection)
			val _tmpMemberIds: String
			_tmpMemberIds = _stmt.getText(_columnIndexOfMemberIds)
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			// member_ids is passed on as one raw String. It is not split or parsed into a list at
			// this point.
			_item = TenantLinkEntity(_tmpLinkId,_tmpTenantId,_tmpTenantName,_tmpTenantKind,_tmpDirection,_tmpMemberIds,_tmpUpdatedAt)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  11 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Branch 11 empties friend_request and branch 13 empties friend. The numbering interleaves
		// them with the reads in 12 (friend) and 14 (friend_request), so check the SQL, not the
		// position, when choosing a classId.
		val _sql: String = "DELETE FROM friend_request"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  12 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders friends oldest first by created_at, with user_id breaking ties.
		val _sql: String = "SELECT * FROM friend ORDER BY created_at, user_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
		  val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _result: MutableList<FriendEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: FriendEntity
			val _tmpUserId: Long
			_tmpUserId = _stmt.getLong(_columnIndexOfUserId)
			val _tmpRemark: String
			_tmpRemark = _stmt.getText(_columnIndexOfRemark)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			// FriendEntity takes the three values in lookup order: userId, remark, createdAt.
			_item = FriendEntity(_tmpUserId,_tmpRemark,_tmpCreatedAt)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  13 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Removes every friend row. friend_request is left alone; branch 11 empties that table.
		val _sql: String = "DELETE FROM friend"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  14 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders requests most recently updated first. request_id DESC orders requests updated in
		// the same instant.
		val _sql: String = "SELECT * FROM friend_request ORDER BY updated_at DESC, request_id DESC"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "request_id")
		  val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "from_user_id")
		  val _columnIndexOfToUserId: Int = getColumnIndexOrThrow(_stmt, "to_user_id")
		  val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _result: MutableList<FriendRequestEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: FriendRequestEntity
			val _tmpRequestId: Long
			_tmpRequestId = _stmt.getLong(_columnIndexOfRequestId)
			val _tmpFromUserId: Long
			_tmpFromUserId = _stmt.getLong(_columnIndexOfFromUserId)
			val _tmpToUserId: Long
			_tmpToUserId = _stmt.getLong(_columnIndexOfToUserId)
			val _tmpMessage: String
			_tmpMessage = _stmt.getText(_columnIndexOfMessage)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			// The FriendRequestEntity constructor takes status first and message last, so the
			// temporaries go in that order rather than lookup order. Keep it when editing, because
			// the Long ids and timestamps would compile in any order.
			_item = FriendRequestEntity(_tmpStatus,_tmpRequestId,_tmpFromUserId,_tmpToUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpMessage)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  15 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// There is no ORDER BY, so groups come back in scan order. Callers must sort if they need
		// a stable sequence.
		val _sql: String = "SELECT * FROM group_info"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
		  val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
		  val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
		  val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
		  val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "member_count")
		  val _columnIndexOfMuteAll: Int = getColumnIndexOrThrow(_stmt, "mute_all")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfMembersSyncedAt: Int = getColumnIndexOrThrow(_stmt, "members_synced_at")
		  // avatar_member_ids is read as one text value and passed on unparsed.
		  val _columnIndexOfAvatarMemberIds: Int = getColumnIndexOrThrow(_stmt, "avatar_member_ids")
		  val _columnIndexOfTenantKind: Int = getColumnIndexOrThrow(_stmt, "tenant_kind")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _result: MutableList<GroupInfoEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: GroupInfoEntity
			val _tmpGroupId: Long
			_tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpName: String
			_tmpName = _stmt.getText(_columnIndexOfName)
			val _tmpOwnerId: Long
			_tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
			val _tmpNotice: String
			_tmpNotice = _stmt.getText(_columnIndexOfNotice)
			val _tmpType: Int
			_tmpType = _stmt.getLong(_columnIndexOfType).toInt()
			val _tmpMemberCount: Int
			_tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
			val _tmpMuteAll: Int
			_tmpMuteAll = _stmt.getLong(_columnIndexOfMuteAll).toInt()
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpMembersSyncedAt: Long
			_tmpMembersSyncedAt = _stmt.getLong(_columnIndexOfMembersSyncedAt)
			val _tmpAvatarMemberIds: String
			_tmpAvatarMemberIds = _stmt.getText(_columnIndexOfAvatarMemberIds)
			val _tmpTenantKind: Int
			_tmpTenantKind = _stmt.getLong(_columnIndexOfTenantKind).toInt()
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			// Thirteen values are passed positionally. member_count is narrowed to Int like the
			// other integer columns.
			_item = GroupInfoEntity(_tmpGroupId,_tmpCid,_tmpName,_tmpOwnerId,_tmpNotice,_tmpType,_tmpMemberCount,_tmpMuteAll,_tmpStatus,_tmpMembersSyncedAt,_tmpAvatarMemberIds,_tmpTenantKind,_tmpUpdatedAt)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  16 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// The recursive CTE lists each distinct cid in ascending order without GROUP BY: it starts
		// at MIN(cid), and each step fetches the smallest cid above the previous one, ending after
		// a NULL row. For every cid, the join then picks the message with the highest msg_seq
		// above 0 whose status is not 3. Example: cids 5 and 9 give c = 5, 9, NULL; if cid 5 holds
		// seq 4 with status 3 and seq 3 with status 0, its row is seq 3. A cid with no qualifying
		// message, the NULL row, and an empty table all add nothing.
		val _sql: String = "WITH RECURSIVE c(cid) AS (\n             SELECT MIN(cid) FROM message\n             UNION ALL\n             SELECT (SELECT MIN(cid) FROM message WHERE cid > c.cid) FROM c WHERE c.cid IS NOT NULL\n           )\n           SELECT m.* FROM c\n           JOIN message m ON m.local_id = (\n             SELECT local_id FROM message WHERE cid = c.cid AND msg_seq > 0 AND status != 3\n             ORDER BY msg_seq DESC LIMIT 1\n           )"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  // m.* supplies exactly the message columns, so the same twenty-one lookups used by every
		  // message read apply here unchanged.
		  val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
		  val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
		  val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
		  val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
		  val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
		  val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
		  val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
		  val _columnIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
		  val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
		  val _columnIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
		  val _result: MutableList<MessageEntity> = mutableListOf()
		  // Rows come in the order the CTE produced cids, with at most one per cid. The result has
		  // no ORDER BY of its own.
		  while (_stmt.step()) {
			val _item: MessageEntity
			val _tmpLocalId: Long
			_tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpMsgSeq: Long
			_tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
			val _tmpMsgId: Long
			_tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
			val _tmpClientMsgId: String
			_tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
			val _tmpSenderId: Long
			_tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
			val _tmpMsgType: String
			_tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpMentionIds: String
			_tmpMentionIds = _stmt.getText(_columnIndexOfMentionIds)
			val _tmpReplyToSeq: Long
			_tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpSendStatus: Int
			_tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
			val _tmpAttempts: Int
			_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
			val _tmpUploadState: Int
			_tmpUploadState = _stmt.getLong(_columnIndexOfUploadState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpTs: Long
			_tmpTs = _stmt.getLong(_columnIndexOfTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpLocalFlags: Int
			_tmpLocalFlags = _stmt.getLong(_columnIndexOfLocalFlags).toInt()
			// transcript is the one nullable column read for messages. isNull is checked first, so
			// a NULL becomes Kotlin null; getText would otherwise be called on it.
			val _tmpTranscript: String?
			if (_stmt.isNull(_columnIndexOfTranscript)) {
			  _tmpTranscript = null
			} else {
			  _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
			}
			val _tmpSig: String
			_tmpSig = _stmt.getText(_columnIndexOfSig)
			// MessageEntity takes twenty-one values in lookup order. The same constructor call
			// appears in every message branch and must be changed in all of them together.
			_item = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  17 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Selects messages with send_status 0, oldest created_at first, with local_id settling
		// ties. Unlike the other message reads, this one filters on neither status nor msg_seq.
		val _sql: String = "SELECT * FROM message WHERE send_status = 0 ORDER BY created_at, local_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
		  val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
		  val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
		  val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
		  val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
		  val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
		  val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
		  val _columnIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
		  val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
		  val _columnIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
		  val _result: MutableList<MessageEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: MessageEntity
			val _tmpLocalId: Long
			_tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpMsgSeq: Long
			_tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
			val _tmpMsgId: Long
			_tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
			val _tmpClientMsgId: String
			_tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
			val _tmpSenderId: Long
			_tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
			val _tmpMsgType: String
			_tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpMentionIds: String
			_tmpMentionIds = _stmt.getText(_columnIndexOfMentionIds)
			val _tmpReplyToSeq: Long
			_tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpSendStatus: Int
			_tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
			val _tmpAttempts: Int
			_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
			val _tmpUploadState: Int
			_tmpUploadState = _stmt.getLong(_columnIndexOfUploadState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpTs: Long
			_tmpTs = _stmt.getLong(_columnIndexOfTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpLocalFlags: Int
			_tmpLocalFlags = _stmt.getLong(_columnIndexOfLocalFlags).toInt()
			val _tmpTranscript: String?
			if (_stmt.isNull(_columnIndexOfTranscript)) {
			  _tmpTranscript = null
			} else {
			  _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
			}
			val _tmpSig: String
			_tmpSig = _stmt.getText(_columnIndexOfSig)
			_item = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  18 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// The inner query finds, per cid, the latest created_at among rows with msg_seq 0,
		// send_status 0 or 2, and status other than 3. The outer join then fetches the full
		// msg_seq 0 rows at that cid and timestamp. Example: cid 7 with qualifying rows at
		// created_at 100 and 250 returns the row at 250. Rows sharing that maximum created_at all
		// come back, so one cid can yield several entities, and the result is unordered.
		val _sql: String = "SELECT m.* FROM message m\n           JOIN (SELECT cid, MAX(created_at) AS c FROM message WHERE send_status IN (0, 2) AND msg_seq = 0 AND status != 3 GROUP BY cid) t\n             ON m.cid = t.cid AND m.msg_seq = 0 AND m.created_at = t.c"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
		  val _columnIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
		  val _columnIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
		  val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
		  val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
		  val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
		  val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
		  val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
		  val _columnIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
		  val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
		  val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
		  val _columnIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
		  val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
		  val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
		  val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
		  val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
		  val _columnIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
		  val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
		  val _columnIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
		  // The mapping below is identical to branch 17; only the SQL decides which rows reach it.
		  val _result: MutableList<MessageEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: MessageEntity
			val _tmpLocalId: Long
			_tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
			val _tmpCid: Long
			_tmpCid = _stmt.getLong(_columnIndexOfCid)
			val _tmpMsgSeq: Long
			_tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
			val _tmpMsgId: Long
			_tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
			val _tmpClientMsgId: String
			_tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
			val _tmpSenderId: Long
			_tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
			val _tmpMsgType: String
			_tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
			val _tmpContent: String
			_tmpContent = _stmt.getText(_columnIndexOfContent)
			val _tmpMentionIds: String
			_tmpMentionIds = _stmt.getText(_columnIndexOfMentionIds)
			val _tmpReplyToSeq: Long
			_tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpSendStatus: Int
			_tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
			val _tmpAttempts: Int
			_tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
			val _tmpUploadState: Int
			_tmpUploadState = _stmt.getLong(_columnIndexOfUploadState).toInt()
			val _tmpLocalPath: String
			_tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
			val _tmpErrorCode: Int
			_tmpErrorCode = _stmt.getLong(_columnIndexOfErrorCode).toInt()
			val _tmpTs: Long
			_tmpTs = _stmt.getLong(_columnIndexOfTs)
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpLocalFlags: Int
			_tmpLocalFlags = _stmt.getLong(_columnIndexOfLocalFlags).toInt()
			val _tmpTranscript: String?
			if (_stmt.isNull(_columnIndexOfTranscript)) {
			  _tmpTranscript = null
			} else {
			  _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
			}
			val _tmpSig: String
			_tmpSig = _stmt.getText(_columnIndexOfSig)
			_item = MessageEntity(_tmpLocalId,_tmpCid,_tmpMsgSeq,_tmpMsgId,_tmpClientMsgId,_tmpSenderId,_tmpMsgType,_tmpContent,_tmpMentionIds,_tmpReplyToSeq,_tmpStatus,_tmpSendStatus,_tmpAttempts,_tmpUploadState,_tmpLocalPath,_tmpErrorCode,_tmpTs,_tmpCreatedAt,_tmpLocalFlags,_tmpTranscript,_tmpSig)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  19 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Counts every user row and returns the count as a single Int, not a list.
		val _sql: String = "SELECT COUNT(*) FROM user"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _result: Int
		  // COUNT(*) always yields one row, so the else branch only guards against step() finding
		  // none and then reports 0. The count is narrowed with toInt() like the other integer
		  // reads.
		  if (_stmt.step()) {
			_result = _stmt.getLong(0).toInt()
		  } else {
			_result = 0
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  20 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders departments by parent_id, then sort, then dept_id, so siblings under one parent
		// are adjacent and in their sort order: parent 1 with sorts 2 and 1 lists the sort 1 child
		// first.
		val _sql: String = "SELECT * FROM department ORDER BY parent_id, sort, dept_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfDeptId: Int = getColumnIndexOrThrow(_stmt, "dept_id")
		  val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parent_id")
		  val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
		  val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
		  val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
		  val _columnIndexOfUserCount: Int = getColumnIndexOrThrow(_stmt, "user_count")
		  val _result: MutableList<DepartmentEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: DepartmentEntity
			val _tmpDeptId: Long
			_tmpDeptId = _stmt.getLong(_columnIndexOfDeptId)
			val _tmpParentId: Long
			_tmpParentId = _stmt.getLong(_columnIndexOfParentId)
			val _tmpName: String
			_tmpName = _stmt.getText(_columnIndexOfName)
			val _tmpPath: String
			_tmpPath = _stmt.getText(_columnIndexOfPath)
			val _tmpSort: Int
			_tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
			val _tmpUserCount: Int
			_tmpUserCount = _stmt.getLong(_columnIndexOfUserCount).toInt()
			_item = DepartmentEntity(_tmpDeptId,_tmpParentId,_tmpName,_tmpPath,_tmpSort,_tmpUserCount)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  21 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// There is no ORDER BY; the user-to-department pairs come back in scan order.
		val _sql: String = "SELECT * FROM user_department"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
		  val _columnIndexOfDeptId: Int = getColumnIndexOrThrow(_stmt, "dept_id")
		  val _result: MutableList<UserDepartmentEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: UserDepartmentEntity
			val _tmpUserId: Long
			_tmpUserId = _stmt.getLong(_columnIndexOfUserId)
			val _tmpDeptId: Long
			_tmpDeptId = _stmt.getLong(_columnIndexOfDeptId)
			// Each row becomes one pair, so a user in three departments appears three times in the
			// list.
			_item = UserDepartmentEntity(_tmpUserId,_tmpDeptId)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  22 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Empties user_department. Department and user rows are left in place.
		val _sql: String = "DELETE FROM user_department"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  23 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Orders users by name_pinyin as text, with user_id breaking ties between equal values.
		val _sql: String = "SELECT * FROM user ORDER BY name_pinyin, user_id"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
		  val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
		  val _columnIndexOfNamePinyin: Int = getColumnIndexOrThrow(_stmt, "name_pinyin")
		  val _columnIndexOfNameInitials: Int = getColumnIndexOrThrow(_stmt, "name_initials")
		  val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
		  val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
		  val _columnIndexOfMainDeptId: Int = getColumnIndexOrThrow(_stmt, "main_dept_id")
		  val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
		  val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
		  val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
		  val _columnIndexOfImId: Int = getColumnIndexOrThrow(_stmt, "im_id")
		  val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
		  val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
		  val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
		  val _columnIndexOfTel: Int = getColumnIndexOrThrow(_stmt, "tel")
		  val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
		  val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenant_id")
		  val _columnIndexOfTenantName: Int = getColumnIndexOrThrow(_stmt, "tenant_name")
		  val _columnIndexOfTenantKind: Int = getColumnIndexOrThrow(_stmt, "tenant_kind")
		  val _columnIndexOfWorkStatus: Int = getColumnIndexOrThrow(_stmt, "work_status")
		  val _result: MutableList<UserEntity> = mutableListOf()
		  while (_stmt.step()) {
			val _item: UserEntity
			val _tmpUserId: Long
			_tmpUserId = _stmt.getLong(_columnIndexOfUserId)
			val _tmpName: String
			_tmpName = _stmt.getText(_columnIndexOfName)
			val _tmpNamePinyin: String
			_tmpNamePinyin = _stmt.getText(_columnIndexOfNamePinyin)
			val _tmpNameInitials: String
			_tmpNameInitials = _stmt.getText(_columnIndexOfNameInitials)
			val _tmpAvatar: String
			_tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
			val _tmpPhone: String
			_tmpPhone = _stmt.getText(_columnIndexOfPhone)
			val _tmpMainDeptId: Long
			_tmpMainDeptId = _stmt.getLong(_columnIndexOfMainDeptId)
			val _tmpStatus: Int
			_tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
			val _tmpRole: Int
			_tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			val _tmpImId: String
			_tmpImId = _stmt.getText(_columnIndexOfImId)
			val _tmpGender: Int
			_tmpGender = _stmt.getLong(_columnIndexOfGender).toInt()
			val _tmpSignature: String
			_tmpSignature = _stmt.getText(_columnIndexOfSignature)
			val _tmpEmail: String
			_tmpEmail = _stmt.getText(_columnIndexOfEmail)
			val _tmpTel: String
			_tmpTel = _stmt.getText(_columnIndexOfTel)
			val _tmpKind: Int
			_tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
			val _tmpTenantId: Long
			_tmpTenantId = _stmt.getLong(_columnIndexOfTenantId)
			val _tmpTenantName: String
			_tmpTenantName = _stmt.getText(_columnIndexOfTenantName)
			val _tmpTenantKind: Int
			_tmpTenantKind = _stmt.getLong(_columnIndexOfTenantKind).toInt()
			val _tmpWorkStatus: String
			_tmpWorkStatus = _stmt.getText(_columnIndexOfWorkStatus)
			// Twenty values are passed positionally. imId and workStatus are text while the
			// neighbouring ids are Long, so check their position against the constructor when
			// editing.
			_item = UserEntity(_tmpUserId,_tmpName,_tmpNamePinyin,_tmpNameInitials,_tmpAvatar,_tmpPhone,_tmpMainDeptId,_tmpStatus,_tmpRole,_tmpUpdatedAt,_tmpImId,_tmpGender,_tmpSignature,_tmpEmail,_tmpTel,_tmpKind,_tmpTenantId,_tmpTenantName,_tmpTenantKind,_tmpWorkStatus)
			_result.add(_item)
		  }
		  return _result
		} finally {
		  _stmt.close()
		}
	  }
	  24 -> {
		val _connection: SQLiteConnection = param as SQLiteConnection
		// Empties department. user_department is emptied separately by branch 22, so calling one
		// leaves the other's rows in place.
		val _sql: String = "DELETE FROM department"
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
		  _stmt.step()
		  return Unit
		} finally {
		  _stmt.close()
		}
	  }
	  25 -> {
		// Casts param to String and discards it. A null or non-String param throws at the cast;
		// any String yields Unit.
		val __cause: String = param as String
		return Unit
	  }
	  26 -> {
		// param!! throws NullPointerException for null. Any non-null value passes, and the value
		// itself is never used.
		val it: Any = param!!
		// nextInt(2147418112) yields 0 to 2147418111. Adding 65536 shifts that range to 65536
		// through 2147483647, so the sum tops out exactly at Int.MAX_VALUE and never overflows or
		// falls below 65536.
		return Random.nextInt(2147418112).plus(65536)
	  }
	  27 -> {
		val ptr: Any? = param
		// Returns a Boolean: true only when param is null, false for any other value.
		return ptr == null
	  }
	  28 -> {
		val handle: Any? = param
		// Returns the argument unchanged, null included, with no cast or check.
		return handle
	  }
	  else -> {
		// Every classId outside 0 to 28 lands here. param must be a CoroutineContext.Element, or
		// the cast throws.
		val _context: CoroutineContext.Element = param as CoroutineContext.Element
		// The safe cast returns the element itself when it is a CoroutineDispatcher and null
		// otherwise, so a non-dispatcher element never throws at this step.
		return _context as? CoroutineDispatcher
	  }
	}
  }
}
