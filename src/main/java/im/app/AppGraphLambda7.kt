/*
 * Wraps one Long, value, and a fixed selector, classId, into a one-argument function whose invoke
 * runs one of thirty behaviours on its argument, with value as the only extra input. The
 * behaviours fall into five groups: edits to a SavedAccounts or AttachmentDraft, unpacking value
 * into an IntOffset, Compose drawing in a color packed into value, boolean predicates that compare
 * model fields against value, and SQLite reads or deletes that bind value as their single
 * parameter. Each SQLite helper prepares a statement on the given connection, binds value at index
 * 1, resolves columns by name and steps through rows to build entities. It then closes the
 * statement in a finally block. No state is kept between calls, so an instance can be invoked any
 * number of times, but classId must match the argument's runtime type or the cast fails.
 */
package im.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows

import im.app.ui.assistant.AttachmentDraft
import im.app.ui.components.SECTION_GAP
import im.core.model.Announcement
import im.core.model.CalendarEvent
import im.core.model.GroupMember
import im.core.model.Message
import im.core.model.User
import im.core.presentation.Calendars.ReminderSlot
import im.core.presentation.PageBlock
import im.data.network.SavedAccounts
import im.data.room.AnnouncementEntity
import im.data.room.AppEntity
import im.data.room.CalendarEventEntity
import im.data.room.ConversationEntity
import im.data.room.DriveTransferEntity
import im.data.room.FavoriteEntity
import im.data.room.GapEntity
import im.data.room.GroupInfoEntity
import im.data.room.GroupMemberEntity
import im.data.room.MessageEntity

/**
 * value is the one parameter every branch reads, whether as an id, a time bound, a packed offset
 * or a packed color. classId is fixed at construction, so a given instance always takes the same
 * branch of invoke.
 */
public final class AppGraphLambda7(private val value: Long,
                                   private val classId: Int) : (Any?) -> Any? {
  /**
   * Each branch casts p1 to the type its helper expects, so a null p1 or one of another type
   * throws at the cast before any work is done. The result comes back as Any? and the caller must
   * cast it: a SavedAccounts, AttachmentDraft, IntOffset, Boolean, entity, entity list or Int, or
   * Unit for the drawing branches and the two deletes that return nothing.
   */
  public override fun invoke(p1: Any?): Any? = when (classId) {
    // Branches 0, 1 and 3 make the same call, accounts.without(value), and differ only in classId.
    0 -> withoutAccountA(p1 as SavedAccounts)
    1 -> withoutAccountB(p1 as SavedAccounts)
    // Calls withStored for the key value with null as the second argument and returns whatever
    // SavedAccounts that call produces.
    2 -> clearStoredAccount(p1 as SavedAccounts)
    3 -> withoutAccountC(p1 as SavedAccounts)
    4 -> clampDraft(p1 as AttachmentDraft)
    5 -> offsetA(p1 as Density)
    6 -> offsetB(p1 as Density)
    7 -> drawArcBehind(p1 as DrawScope)
    8 -> drawRectBehind(p1 as DrawScope)
    // Passes only when the cover URL has a non-whitespace character and the announcement has not
    // expired. An expireAt of 0 passes for any value. With value 1000, expireAt 1001 passes, while
    // expireAt 1000 fails because the comparison is strict.
    9 -> (p1 as Announcement).coverUrl.isNotBlank() && ((p1 as Announcement).expireAt
        == 0L || (p1 as Announcement).expireAt > value)
    // Keeps non-all-day meetings whose myRsvp is not 2 and that overlap the span from value up to
    // value + 604,800,000. With value 0, an event from 500 to 900 passes, one ending at 0 fails
    // because endAt must be greater than value, and one starting at 604,800,000 fails because
    // startAt must be strictly below the upper bound.
    10 -> (p1 as CalendarEvent).meeting && !(p1 as CalendarEvent).allDay &&
        (p1 as CalendarEvent).myRsvp != 2 && (p1 as CalendarEvent).endAt > value &&
        (p1 as CalendarEvent).startAt < value + 604_800_000L
    // A looser form of branch 10 with no meeting, all-day or upper-bound test: any event not
    // marked with myRsvp 2 that ends after value passes.
    11 -> (p1 as CalendarEvent).myRsvp != 2 && (p1 as CalendarEvent).endAt > value
    // The window here is open at value and closed at value + 604,800,000, the reverse of branch
    // 10's strict upper bound. With value 0, a slot at 0 fails and a slot at exactly 604,800,000
    // passes.
    12 -> (p1 as ReminderSlot).at > value && (p1 as ReminderSlot).at <= value +
        604_800_000L
    // All three tests must hold, so the user whose id equals value is always rejected, as is any
    // disabled user or bot, whatever its id.
    13 -> (p1 as User).userId != value && !(p1 as User).isDisabled && !(p1 as User).isBot
    // Unlike branch 13, this applies no disabled or bot test, so the id comparison is the only
    // filter.
    14 -> (p1 as GroupMember).userId != value
    // Checks that value lies in the half-open range from startAt up to endAt, where an endAt of 0
    // leaves the range open-ended. With startAt 100 and endAt 200, value 100 passes and value 200
    // fails. With endAt 0, any value from 100 upward passes.
    15 -> (p1 as PageBlock).startAt <= value && ((p1 as PageBlock).endAt == 0L ||
        value < (p1 as PageBlock).endAt)
    // A message matches when its mention list holds value or holds the entry -1. The -1 entry
    // makes it match for every value.
    16 -> (p1 as Message).mentionIds.contains(value) ||
        (p1 as Message).mentionIds.contains(-1L)
    // Branches 17 to 28 and the else branch each hand the connection to a query helper. The else
    // branch takes every classId not listed above, negative ones included, so any such id runs the
    // message delete.
    17 -> loadAnnouncement(p1 as SQLiteConnection)
    18 -> loadApp(p1 as SQLiteConnection)
    19 -> loadCalendarEvent(p1 as SQLiteConnection)
    20 -> loadConversation(p1 as SQLiteConnection)
    21 -> loadStaleDriveTransfers(p1 as SQLiteConnection)
    22 -> loadFavorite(p1 as SQLiteConnection)
    23 -> loadGaps(p1 as SQLiteConnection)
    24 -> deleteGaps(p1 as SQLiteConnection)
    25 -> deleteGroupMembers(p1 as SQLiteConnection)
    26 -> loadGroupMembers(p1 as SQLiteConnection)
    27 -> loadGroupInfo(p1 as SQLiteConnection)
    28 -> loadMessageByLocalId(p1 as SQLiteConnection)
    else -> deleteMessagesByCid(p1 as SQLiteConnection)
  }

  private fun withoutAccountA(accounts: SavedAccounts): SavedAccounts = accounts.without(value)

  private fun withoutAccountB(accounts: SavedAccounts): SavedAccounts = accounts.without(value)

  private fun clearStoredAccount(accounts: SavedAccounts): SavedAccounts = accounts.withStored(value, null)

  private fun withoutAccountC(accounts: SavedAccounts): SavedAccounts = accounts.without(value)

  /**
   * Returns a copy of draft with only duration replaced and leaves the original unchanged. A
   * negative value is stored as 0 and any other value is stored as is, so -250 becomes 0 and 1500
   * stays 1500.
   */
  private fun clampDraft(draft: AttachmentDraft): AttachmentDraft =
      draft.copy(duration = if (value < 0) 0L else value)

  // value holds the packed offset (x in the high 32 bits, y in the low 32 bits)
  private fun offsetA(density: Density): IntOffset = IntOffset((value shr 32).toInt(), value.toInt())

  /**
   * Uses the same unpacking as offsetA, so one value yields the same IntOffset in branch 5 and
   * branch 6.
   */
  private fun offsetB(density: Density): IntOffset = IntOffset((value shr 32).toInt(), value.toInt())

  // value holds the packed color
  private fun drawArcBehind(scope: DrawScope) {
    // The width is converted with the scope's own density, so the stroke stays 2 dp on every
    // screen, for example 6 px at density 3.
    val strokePx: Float = with(scope) { 2.dp.toPx() }
    val strokeStyle: Stroke = Stroke(strokePx)
    // With no topLeft or size given, the arc is fitted to the whole draw area. It starts at 0
    // degrees, the three o'clock position, and sweeps 270 degrees clockwise, and useCenter set to
    // false leaves an open curve rather than a wedge. A Stroke is centred on the outline, so half
    // its width falls outside the draw bounds.
    scope.drawArc(
      color = Color(value.toULong()),
      startAngle = 0.0f,
      sweepAngle = 270.0f,
      useCenter = false,
      style = strokeStyle,
    )
  }

  /**
   * Fills a band along the top edge of the draw area, as wide as the area and SECTION_GAP tall, in
   * the color packed into value.
   */
  private fun drawRectBehind(scope: DrawScope) {
    val h: Float = with(scope) { SECTION_GAP.toPx() }
    // The height is SECTION_GAP converted to pixels at the scope's density. For example, a gap of
    // 16 px on a 400 px wide area draws a 400 by 16 px band, placed at the top-left corner because
    // no topLeft is passed.
    val rectSize: Size = Size(scope.size.width, h)
    scope.drawRect(
      color = Color(value.toULong()),
      size = rectSize,
    )
  }

  /**
   * Looks up the announcement row whose announcement_id equals value and maps it into an
   * AnnouncementEntity, or returns null when no row matches.
   */
  private fun loadAnnouncement(conn: SQLiteConnection): AnnouncementEntity? {
    val sql: String = "SELECT * FROM announcement WHERE announcement_id = ?"
    // prepare runs before the try, so if preparing the SQL throws there is nothing to close. Once
    // the statement exists, the finally below closes it on every path.
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      // Parameter indexes start at 1, so this fills the single ? in the query.
      _stmt.bindLong(1, value)
      // Column positions are looked up by name before stepping, so the mapping does not depend on
      // the order in which SELECT * returns columns, and each index is computed once rather than
      // per row.
      val _cursorIndexOfAnnouncementId: Int = getColumnIndexOrThrow(_stmt, "announcement_id")
      val _cursorIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _cursorIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "source_name")
      val _cursorIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisher_name")
      val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
      val _cursorIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
      val _cursorIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "published_at")
      val _cursorIndexOfExpireAt: Int = getColumnIndexOrThrow(_stmt, "expire_at")
      val _cursorIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "read_at")
      val _cursorIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "acked_at")
      val _cursorIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
      val _result: AnnouncementEntity?
      if (_stmt.step()) {
        val _tmpAnnouncementId: Long
        _tmpAnnouncementId = _stmt.getLong(_cursorIndexOfAnnouncementId)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_cursorIndexOfSource)
        val _tmpSourceName: String
        _tmpSourceName = _stmt.getText(_cursorIndexOfSourceName)
        val _tmpPublisherName: String
        _tmpPublisherName = _stmt.getText(_cursorIndexOfPublisherName)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_cursorIndexOfTitle)
        val _tmpBody: String
        _tmpBody = _stmt.getText(_cursorIndexOfBody)
        val _tmpLevel: Int
        // The integer column is narrowed with toInt, which keeps the low 32 bits, so a stored
        // 4294967297 would arrive as 1.
        _tmpLevel = _stmt.getLong(_cursorIndexOfLevel).toInt()
        val _tmpPublishedAt: Long
        _tmpPublishedAt = _stmt.getLong(_cursorIndexOfPublishedAt)
        val _tmpExpireAt: Long
        _tmpExpireAt = _stmt.getLong(_cursorIndexOfExpireAt)
        val _tmpReadAt: Long
        _tmpReadAt = _stmt.getLong(_cursorIndexOfReadAt)
        val _tmpAckedAt: Long
        _tmpAckedAt = _stmt.getLong(_cursorIndexOfAckedAt)
        val _tmpCoverUrl: String
        _tmpCoverUrl = _stmt.getText(_cursorIndexOfCoverUrl)
        // The arguments are positional, so their order must follow the AnnouncementEntity
        // constructor. Inserting a column in the wrong place could silently swap two values of the
        // same type.
        _result =
            AnnouncementEntity(_tmpAnnouncementId, _tmpSource, _tmpSourceName, _tmpPublisherName,
                _tmpTitle, _tmpBody, _tmpLevel, _tmpPublishedAt, _tmpExpireAt, _tmpReadAt,
                _tmpAckedAt, _tmpCoverUrl)
      } else {
        // Null is the only signal that no row has announcement_id equal to value; an empty table
        // and a missing id look the same to the caller.
        _result = null
      }
      return _result
    } finally {
      // Runs both after the result is computed and when any read above throws, so the statement
      // does not outlive this call.
      _stmt.close()
    }
  }

  /**
   * Uses the same single-row lookup as loadAnnouncement, keyed on app_id, and yields an AppEntity
   * or null.
   */
  private fun loadApp(conn: SQLiteConnection): AppEntity? {
    val sql: String = "SELECT * FROM app WHERE app_id = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _cursorIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _cursorIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _cursorIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
      val _cursorIndexOfHomepageUrl: Int = getColumnIndexOrThrow(_stmt, "homepage_url")
      val _cursorIndexOfScopes: Int = getColumnIndexOrThrow(_stmt, "scopes")
      val _cursorIndexOfDomainWhitelist: Int = getColumnIndexOrThrow(_stmt, "domain_whitelist")
      val _cursorIndexOfBadge: Int = getColumnIndexOrThrow(_stmt, "badge")
      val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
      val _cursorIndexOfFavoriteSort: Int = getColumnIndexOrThrow(_stmt, "favorite_sort")
      val _cursorIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
      val _cursorIndexOfBotUserId: Int = getColumnIndexOrThrow(_stmt, "bot_user_id")
      val _cursorIndexOfMenu: Int = getColumnIndexOrThrow(_stmt, "menu")
      val _cursorIndexOfPcHomepageUrl: Int = getColumnIndexOrThrow(_stmt, "pc_homepage_url")
      val _result: AppEntity?
      if (_stmt.step()) {
        val _tmpAppId: Long
        _tmpAppId = _stmt.getLong(_cursorIndexOfAppId)
        val _tmpName: String
        _tmpName = _stmt.getText(_cursorIndexOfName)
        val _tmpIcon: String
        _tmpIcon = _stmt.getText(_cursorIndexOfIcon)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_cursorIndexOfDescription)
        val _tmpCategory: String
        _tmpCategory = _stmt.getText(_cursorIndexOfCategory)
        val _tmpHomepageUrl: String
        _tmpHomepageUrl = _stmt.getText(_cursorIndexOfHomepageUrl)
        val _tmpScopes: String
        _tmpScopes = _stmt.getText(_cursorIndexOfScopes)
        val _tmpDomainWhitelist: String
        _tmpDomainWhitelist = _stmt.getText(_cursorIndexOfDomainWhitelist)
        val _tmpBadge: Int
        // badge, is_favorite, favorite_sort and sort are all narrowed from Long to Int.
        // is_favorite stays an Int in the entity rather than becoming a Boolean.
        _tmpBadge = _stmt.getLong(_cursorIndexOfBadge).toInt()
        val _tmpIsFavorite: Int
        _tmpIsFavorite = _stmt.getLong(_cursorIndexOfIsFavorite).toInt()
        val _tmpFavoriteSort: Int
        _tmpFavoriteSort = _stmt.getLong(_cursorIndexOfFavoriteSort).toInt()
        val _tmpSort: Int
        _tmpSort = _stmt.getLong(_cursorIndexOfSort).toInt()
        val _tmpBotUserId: Long
        _tmpBotUserId = _stmt.getLong(_cursorIndexOfBotUserId)
        val _tmpMenu: String
        _tmpMenu = _stmt.getText(_cursorIndexOfMenu)
        val _tmpPcHomepageUrl: String
        _tmpPcHomepageUrl = _stmt.getText(_cursorIndexOfPcHomepageUrl)
        // Fifteen positional arguments follow the AppEntity constructor order, and several
        // neighbouring ones share the String type, so a misplaced column would still compile.
        _result =
            AppEntity(_tmpAppId, _tmpName, _tmpIcon, _tmpDescription, _tmpCategory, _tmpHomepageUrl,
                _tmpScopes, _tmpDomainWhitelist, _tmpBadge, _tmpIsFavorite, _tmpFavoriteSort,
                _tmpSort, _tmpBotUserId, _tmpMenu, _tmpPcHomepageUrl)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the calendar_event row whose event_id equals value into a CalendarEventEntity, or
   * returns null when none exists.
   */
  private fun loadCalendarEvent(conn: SQLiteConnection): CalendarEventEntity? {
    val sql: String = "SELECT * FROM calendar_event WHERE event_id = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
      val _cursorIndexOfOrganizerId: Int = getColumnIndexOrThrow(_stmt, "organizer_id")
      val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "start_at")
      val _cursorIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "end_at")
      val _cursorIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "all_day")
      val _cursorIndexOfMeeting: Int = getColumnIndexOrThrow(_stmt, "meeting")
      val _cursorIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
      val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _cursorIndexOfReminders: Int = getColumnIndexOrThrow(_stmt, "reminders")
      val _cursorIndexOfAttendees: Int = getColumnIndexOrThrow(_stmt, "attendees")
      val _cursorIndexOfMyRsvp: Int = getColumnIndexOrThrow(_stmt, "my_rsvp")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _result: CalendarEventEntity?
      if (_stmt.step()) {
        val _tmpEventId: Long
        _tmpEventId = _stmt.getLong(_cursorIndexOfEventId)
        val _tmpOrganizerId: Long
        _tmpOrganizerId = _stmt.getLong(_cursorIndexOfOrganizerId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_cursorIndexOfTitle)
        val _tmpStartAt: Long
        _tmpStartAt = _stmt.getLong(_cursorIndexOfStartAt)
        val _tmpEndAt: Long
        _tmpEndAt = _stmt.getLong(_cursorIndexOfEndAt)
        val _tmpAllDay: Int
        // all_day and meeting remain Int flags in the entity, while branches 10 and 11 test
        // Boolean meeting and allDay on the CalendarEvent model type instead.
        _tmpAllDay = _stmt.getLong(_cursorIndexOfAllDay).toInt()
        val _tmpMeeting: Int
        _tmpMeeting = _stmt.getLong(_cursorIndexOfMeeting).toInt()
        val _tmpLocation: String
        _tmpLocation = _stmt.getText(_cursorIndexOfLocation)
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_cursorIndexOfNotes)
        val _tmpReminders: String
        _tmpReminders = _stmt.getText(_cursorIndexOfReminders)
        val _tmpAttendees: String
        _tmpAttendees = _stmt.getText(_cursorIndexOfAttendees)
        val _tmpMyRsvp: Int
        // my_rsvp is narrowed to Int here; the predicates above compare the model's myRsvp against
        // 2.
        _tmpMyRsvp = _stmt.getLong(_cursorIndexOfMyRsvp).toInt()
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
        _result =
            CalendarEventEntity(_tmpEventId, _tmpOrganizerId, _tmpTitle, _tmpStartAt, _tmpEndAt,
                _tmpAllDay, _tmpMeeting, _tmpLocation, _tmpNotes, _tmpReminders, _tmpAttendees,
                _tmpMyRsvp, _tmpUpdatedAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the conversation row whose cid equals value, covering its seq bookkeeping, flags,
   * last-message summary and draft, into a ConversationEntity, or returns null when no row
   * matches.
   */
  private fun loadConversation(conn: SQLiteConnection): ConversationEntity? {
    val sql: String = "SELECT * FROM conversation WHERE cid = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _cursorIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peer_id")
      val _cursorIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
      // Every seq column is read as a full Long with no narrowing, unlike the flag columns further
      // down, which are cut to Int.
      val _cursorIndexOfSyncedSeq: Int = getColumnIndexOrThrow(_stmt, "synced_seq")
      val _cursorIndexOfMinSeq: Int = getColumnIndexOrThrow(_stmt, "min_seq")
      val _cursorIndexOfRemoteMaxSeq: Int = getColumnIndexOrThrow(_stmt, "remote_max_seq")
      val _cursorIndexOfMinVisibleSeq: Int = getColumnIndexOrThrow(_stmt, "min_visible_seq")
      val _cursorIndexOfRetainedFromSeq: Int = getColumnIndexOrThrow(_stmt, "retained_from_seq")
      val _cursorIndexOfHasMoreHistory: Int = getColumnIndexOrThrow(_stmt, "has_more_history")
      val _cursorIndexOfReadSeq: Int = getColumnIndexOrThrow(_stmt, "read_seq")
      val _cursorIndexOfPeerReadSeq: Int = getColumnIndexOrThrow(_stmt, "peer_read_seq")
      val _cursorIndexOfMentionSeq: Int = getColumnIndexOrThrow(_stmt, "mention_seq")
      val _cursorIndexOfIsTop: Int = getColumnIndexOrThrow(_stmt, "is_top")
      val _cursorIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "is_muted")
      val _cursorIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "is_deleted")
      val _cursorIndexOfIsMember: Int = getColumnIndexOrThrow(_stmt, "is_member")
      val _cursorIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "marked_unread")
      val _cursorIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _cursorIndexOfLastMsgSeq: Int = getColumnIndexOrThrow(_stmt, "last_msg_seq")
      val _cursorIndexOfLastMsgTs: Int = getColumnIndexOrThrow(_stmt, "last_msg_ts")
      val _cursorIndexOfLastMsgSummary: Int = getColumnIndexOrThrow(_stmt, "last_msg_summary")
      val _cursorIndexOfLastMsgStatus: Int = getColumnIndexOrThrow(_stmt, "last_msg_status")
      val _cursorIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
      val _cursorIndexOfDraftTs: Int = getColumnIndexOrThrow(_stmt, "draft_ts")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _cursorIndexOfLeftLocally: Int = getColumnIndexOrThrow(_stmt, "left_locally")
      val _cursorIndexOfArchiveDays: Int = getColumnIndexOrThrow(_stmt, "archive_days")
      val _result: ConversationEntity?
      if (_stmt.step()) {
        val _tmpCid: Long
        _tmpCid = _stmt.getLong(_cursorIndexOfCid)
        val _tmpType: Int
        _tmpType = _stmt.getLong(_cursorIndexOfType).toInt()
        val _tmpPeerId: Long
        _tmpPeerId = _stmt.getLong(_cursorIndexOfPeerId)
        val _tmpGroupId: Long
        _tmpGroupId = _stmt.getLong(_cursorIndexOfGroupId)
        val _tmpSyncedSeq: Long
        _tmpSyncedSeq = _stmt.getLong(_cursorIndexOfSyncedSeq)
        val _tmpMinSeq: Long
        _tmpMinSeq = _stmt.getLong(_cursorIndexOfMinSeq)
        val _tmpRemoteMaxSeq: Long
        _tmpRemoteMaxSeq = _stmt.getLong(_cursorIndexOfRemoteMaxSeq)
        val _tmpMinVisibleSeq: Long
        _tmpMinVisibleSeq = _stmt.getLong(_cursorIndexOfMinVisibleSeq)
        val _tmpRetainedFromSeq: Long
        _tmpRetainedFromSeq = _stmt.getLong(_cursorIndexOfRetainedFromSeq)
        val _tmpHasMoreHistory: Int
        _tmpHasMoreHistory = _stmt.getLong(_cursorIndexOfHasMoreHistory).toInt()
        val _tmpReadSeq: Long
        _tmpReadSeq = _stmt.getLong(_cursorIndexOfReadSeq)
        val _tmpPeerReadSeq: Long
        _tmpPeerReadSeq = _stmt.getLong(_cursorIndexOfPeerReadSeq)
        val _tmpMentionSeq: Long
        _tmpMentionSeq = _stmt.getLong(_cursorIndexOfMentionSeq)
        val _tmpIsTop: Int
        _tmpIsTop = _stmt.getLong(_cursorIndexOfIsTop).toInt()
        val _tmpIsMuted: Int
        _tmpIsMuted = _stmt.getLong(_cursorIndexOfIsMuted).toInt()
        val _tmpIsDeleted: Int
        _tmpIsDeleted = _stmt.getLong(_cursorIndexOfIsDeleted).toInt()
        val _tmpIsMember: Int
        _tmpIsMember = _stmt.getLong(_cursorIndexOfIsMember).toInt()
        val _tmpMarkedUnread: Int
        _tmpMarkedUnread = _stmt.getLong(_cursorIndexOfMarkedUnread).toInt()
        val _tmpVersion: Long
        _tmpVersion = _stmt.getLong(_cursorIndexOfVersion)
        val _tmpLastMsgSeq: Long
        _tmpLastMsgSeq = _stmt.getLong(_cursorIndexOfLastMsgSeq)
        val _tmpLastMsgTs: Long
        _tmpLastMsgTs = _stmt.getLong(_cursorIndexOfLastMsgTs)
        val _tmpLastMsgSummary: String
        _tmpLastMsgSummary = _stmt.getText(_cursorIndexOfLastMsgSummary)
        val _tmpLastMsgStatus: Int
        _tmpLastMsgStatus = _stmt.getLong(_cursorIndexOfLastMsgStatus).toInt()
        val _tmpDraft: String
        _tmpDraft = _stmt.getText(_cursorIndexOfDraft)
        val _tmpDraftTs: Long
        _tmpDraftTs = _stmt.getLong(_cursorIndexOfDraftTs)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
        val _tmpLeftLocally: Int
        _tmpLeftLocally = _stmt.getLong(_cursorIndexOfLeftLocally).toInt()
        val _tmpArchiveDays: Int
        _tmpArchiveDays = _stmt.getLong(_cursorIndexOfArchiveDays).toInt()
        // Twenty-eight positional arguments: a new column must go at the same position as in the
        // ConversationEntity constructor, or adjacent Long or Int values would swap without any
        // compile error.
        _result =
            ConversationEntity(_tmpCid, _tmpType, _tmpPeerId, _tmpGroupId, _tmpSyncedSeq,
                _tmpMinSeq, _tmpRemoteMaxSeq, _tmpMinVisibleSeq, _tmpRetainedFromSeq,
                _tmpHasMoreHistory, _tmpReadSeq, _tmpPeerReadSeq, _tmpMentionSeq, _tmpIsTop,
                _tmpIsMuted, _tmpIsDeleted, _tmpIsMember, _tmpMarkedUnread, _tmpVersion,
                _tmpLastMsgSeq, _tmpLastMsgTs, _tmpLastMsgSummary, _tmpLastMsgStatus, _tmpDraft,
                _tmpDraftTs, _tmpUpdatedAt, _tmpLeftLocally, _tmpArchiveDays)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Collects every drive_transfer row created strictly before value whose state is not 5. The rows
   * come in whatever order SQLite returns them, because the query has no ORDER BY.
   */
  private fun loadStaleDriveTransfers(conn: SQLiteConnection): List<DriveTransferEntity> {
    // With value 1000, a row with created_at 999 and state 3 is returned, while a row with
    // created_at 1000 or with state 5 is skipped. A NULL state also fails the <> test in SQL, so
    // such rows are skipped too.
    val sql: String = "SELECT * FROM drive_transfer WHERE created_at < ? AND state <> 5"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
      val _cursorIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
      val _cursorIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _cursorIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _cursorIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
      val _cursorIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parent_id")
      val _cursorIndexOfOnConflict: Int = getColumnIndexOrThrow(_stmt, "on_conflict")
      val _cursorIndexOfHoldId: Int = getColumnIndexOrThrow(_stmt, "hold_id")
      val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
      val _cursorIndexOfObjectKey: Int = getColumnIndexOrThrow(_stmt, "object_key")
      val _cursorIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "upload_id")
      val _cursorIndexOfParts: Int = getColumnIndexOrThrow(_stmt, "parts")
      val _cursorIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "node_id")
      val _cursorIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
      val _cursorIndexOfDoneBytes: Int = getColumnIndexOrThrow(_stmt, "done_bytes")
      val _cursorIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      // The list is created before the loop, so zero matching rows give an empty list rather than
      // null.
      val _result: MutableList<DriveTransferEntity> = mutableListOf<DriveTransferEntity>()
      // Each step moves to the next row and returns false after the last one, which ends the loop.
      while (_stmt.step()) {
        val _item: DriveTransferEntity
        val _tmpTaskId: String
        // task_id is read as text, so these entities carry a String key rather than a Long id.
        _tmpTaskId = _stmt.getText(_cursorIndexOfTaskId)
        val _tmpDirection: Int
        _tmpDirection = _stmt.getLong(_cursorIndexOfDirection).toInt()
        val _tmpState: Int
        _tmpState = _stmt.getLong(_cursorIndexOfState).toInt()
        val _tmpLocalPath: String
        _tmpLocalPath = _stmt.getText(_cursorIndexOfLocalPath)
        val _tmpName: String
        _tmpName = _stmt.getText(_cursorIndexOfName)
        val _tmpSize: Long
        _tmpSize = _stmt.getLong(_cursorIndexOfSize)
        val _tmpParentId: Long
        _tmpParentId = _stmt.getLong(_cursorIndexOfParentId)
        val _tmpOnConflict: String
        _tmpOnConflict = _stmt.getText(_cursorIndexOfOnConflict)
        val _tmpHoldId: Long
        _tmpHoldId = _stmt.getLong(_cursorIndexOfHoldId)
        val _tmpSha256: String
        _tmpSha256 = _stmt.getText(_cursorIndexOfSha256)
        val _tmpObjectKey: String
        _tmpObjectKey = _stmt.getText(_cursorIndexOfObjectKey)
        val _tmpUploadId: String
        _tmpUploadId = _stmt.getText(_cursorIndexOfUploadId)
        val _tmpParts: String
        _tmpParts = _stmt.getText(_cursorIndexOfParts)
        val _tmpNodeId: Long
        _tmpNodeId = _stmt.getLong(_cursorIndexOfNodeId)
        val _tmpVersionId: Long
        _tmpVersionId = _stmt.getLong(_cursorIndexOfVersionId)
        val _tmpDoneBytes: Long
        _tmpDoneBytes = _stmt.getLong(_cursorIndexOfDoneBytes)
        val _tmpErrorCode: Int
        _tmpErrorCode = _stmt.getLong(_cursorIndexOfErrorCode).toInt()
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
        // Nineteen positional arguments follow the DriveTransferEntity constructor, and each row
        // becomes its own entity before it is appended.
        _item =
            DriveTransferEntity(_tmpTaskId, _tmpDirection, _tmpState, _tmpLocalPath, _tmpName,
                _tmpSize, _tmpParentId, _tmpOnConflict, _tmpHoldId, _tmpSha256, _tmpObjectKey,
                _tmpUploadId, _tmpParts, _tmpNodeId, _tmpVersionId, _tmpDoneBytes, _tmpErrorCode,
                _tmpCreatedAt, _tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the favorite row whose favorite_id equals value into a FavoriteEntity, or returns null.
   */
  private fun loadFavorite(conn: SQLiteConnection): FavoriteEntity? {
    val sql: String = "SELECT * FROM favorite WHERE favorite_id = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfFavoriteId: Int = getColumnIndexOrThrow(_stmt, "favorite_id")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _cursorIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _cursorIndexOfSrcCid: Int = getColumnIndexOrThrow(_stmt, "src_cid")
      val _cursorIndexOfSrcSeq: Int = getColumnIndexOrThrow(_stmt, "src_seq")
      val _cursorIndexOfSrcConvType: Int = getColumnIndexOrThrow(_stmt, "src_conv_type")
      val _cursorIndexOfSrcConvName: Int = getColumnIndexOrThrow(_stmt, "src_conv_name")
      val _cursorIndexOfSrcSenderId: Int = getColumnIndexOrThrow(_stmt, "src_sender_id")
      val _cursorIndexOfSrcSenderName: Int = getColumnIndexOrThrow(_stmt, "src_sender_name")
      val _cursorIndexOfSrcTs: Int = getColumnIndexOrThrow(_stmt, "src_ts")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _result: FavoriteEntity?
      if (_stmt.step()) {
        val _tmpFavoriteId: Long
        _tmpFavoriteId = _stmt.getLong(_cursorIndexOfFavoriteId)
        val _tmpType: String
        // type is a text column here, while src_conv_type is an integer column narrowed to Int.
        _tmpType = _stmt.getText(_cursorIndexOfType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_cursorIndexOfContent)
        val _tmpSrcCid: Long
        _tmpSrcCid = _stmt.getLong(_cursorIndexOfSrcCid)
        val _tmpSrcSeq: Long
        _tmpSrcSeq = _stmt.getLong(_cursorIndexOfSrcSeq)
        val _tmpSrcConvType: Int
        _tmpSrcConvType = _stmt.getLong(_cursorIndexOfSrcConvType).toInt()
        val _tmpSrcConvName: String
        _tmpSrcConvName = _stmt.getText(_cursorIndexOfSrcConvName)
        val _tmpSrcSenderId: Long
        _tmpSrcSenderId = _stmt.getLong(_cursorIndexOfSrcSenderId)
        val _tmpSrcSenderName: String
        _tmpSrcSenderName = _stmt.getText(_cursorIndexOfSrcSenderName)
        val _tmpSrcTs: Long
        _tmpSrcTs = _stmt.getLong(_cursorIndexOfSrcTs)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
        _result =
            FavoriteEntity(_tmpFavoriteId, _tmpType, _tmpContent, _tmpSrcCid, _tmpSrcSeq,
                _tmpSrcConvType, _tmpSrcConvName, _tmpSrcSenderId, _tmpSrcSenderName, _tmpSrcTs,
                _tmpCreatedAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every gap row of the conversation whose cid equals value, ordered by from_seq
   * ascending. Rows that share a from_seq come in no fixed order relative to each other.
   */
  private fun loadGaps(conn: SQLiteConnection): List<GapEntity> {
    val sql: String = "SELECT * FROM message_gap WHERE cid = ? ORDER BY from_seq"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
      val _cursorIndexOfFromSeq: Int = getColumnIndexOrThrow(_stmt, "from_seq")
      val _cursorIndexOfToSeq: Int = getColumnIndexOrThrow(_stmt, "to_seq")
      val _cursorIndexOfCanFill: Int = getColumnIndexOrThrow(_stmt, "can_fill")
      val _result: MutableList<GapEntity> = mutableListOf<GapEntity>()
      while (_stmt.step()) {
        val _item: GapEntity
        val _tmpCid: Long
        _tmpCid = _stmt.getLong(_cursorIndexOfCid)
        val _tmpFromSeq: Long
        _tmpFromSeq = _stmt.getLong(_cursorIndexOfFromSeq)
        val _tmpToSeq: Long
        _tmpToSeq = _stmt.getLong(_cursorIndexOfToSeq)
        val _tmpCanFill: Int
        _tmpCanFill = _stmt.getLong(_cursorIndexOfCanFill).toInt()
        // The constructor takes can_fill before to_seq, the reverse of their column order, so the
        // arguments are listed as cid, fromSeq, canFill, toSeq to match it.
        _item = GapEntity(_tmpCid, _tmpFromSeq, _tmpCanFill, _tmpToSeq)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every gap row of the conversation whose cid equals value in a single step. It returns
   * nothing, so callers learn neither how many rows went nor whether any existed.
   */
  private fun deleteGaps(conn: SQLiteConnection) {
    val sql: String = "DELETE FROM message_gap WHERE cid = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      // _argIndex never changes from 1, so the bound value fills the only placeholder.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, value)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Applies the same single-step delete as deleteGaps to group_member, removing every member row
   * of the group whose id is value and returning nothing.
   */
  private fun deleteGroupMembers(conn: SQLiteConnection) {
    val sql: String = "DELETE FROM group_member WHERE group_id = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, value)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns all member rows of the group whose id equals value, or an empty list when the group
   * has none stored.
   */
  private fun loadGroupMembers(conn: SQLiteConnection): List<GroupMemberEntity> {
    val sql: String =
        "SELECT * FROM group_member WHERE group_id = ? ORDER BY role DESC, joined_at, user_id"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, value)
      val _cursorIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
      val _cursorIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _cursorIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
      val _cursorIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
      val _cursorIndexOfMutedUntil: Int = getColumnIndexOrThrow(_stmt, "muted_until")
      val _result: MutableList<GroupMemberEntity> = mutableListOf<GroupMemberEntity>()
      while (_stmt.step()) {
        val _item: GroupMemberEntity
        val _tmpGroupId: Long
        _tmpGroupId = _stmt.getLong(_cursorIndexOfGroupId)
        val _tmpUserId: Long
        _tmpUserId = _stmt.getLong(_cursorIndexOfUserId)
        val _tmpRole: Int
        _tmpRole = _stmt.getLong(_cursorIndexOfRole).toInt()
        val _tmpNickname: String
        _tmpNickname = _stmt.getText(_cursorIndexOfNickname)
        val _tmpJoinedAt: Long
        _tmpJoinedAt = _stmt.getLong(_cursorIndexOfJoinedAt)
        val _tmpMutedUntil: Long
        _tmpMutedUntil = _stmt.getLong(_cursorIndexOfMutedUntil)
        _item =
            GroupMemberEntity(_tmpGroupId, _tmpUserId, _tmpRole, _tmpNickname, _tmpJoinedAt,
                _tmpMutedUntil)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the group_info row whose group_id equals value into a GroupInfoEntity, or returns null.
   */
  private fun loadGroupInfo(conn: SQLiteConnection): GroupInfoEntity? {
    val sql: String = "SELECT * FROM group_info WHERE group_id = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, value)
      val _cursorIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
      val _cursorIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _cursorIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
      val _cursorIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _cursorIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "member_count")
      val _cursorIndexOfMuteAll: Int = getColumnIndexOrThrow(_stmt, "mute_all")
      val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _cursorIndexOfMembersSyncedAt: Int = getColumnIndexOrThrow(_stmt, "members_synced_at")
      // avatar_member_ids is kept as raw text; nothing here splits it into ids.
      val _cursorIndexOfAvatarMemberIds: Int = getColumnIndexOrThrow(_stmt, "avatar_member_ids")
      val _cursorIndexOfTenantKind: Int = getColumnIndexOrThrow(_stmt, "tenant_kind")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _result: GroupInfoEntity?
      if (_stmt.step()) {
        val _tmpGroupId: Long
        _tmpGroupId = _stmt.getLong(_cursorIndexOfGroupId)
        val _tmpCid: Long
        _tmpCid = _stmt.getLong(_cursorIndexOfCid)
        val _tmpName: String
        _tmpName = _stmt.getText(_cursorIndexOfName)
        val _tmpOwnerId: Long
        _tmpOwnerId = _stmt.getLong(_cursorIndexOfOwnerId)
        val _tmpNotice: String
        _tmpNotice = _stmt.getText(_cursorIndexOfNotice)
        val _tmpType: Int
        _tmpType = _stmt.getLong(_cursorIndexOfType).toInt()
        val _tmpMemberCount: Int
        _tmpMemberCount = _stmt.getLong(_cursorIndexOfMemberCount).toInt()
        val _tmpMuteAll: Int
        _tmpMuteAll = _stmt.getLong(_cursorIndexOfMuteAll).toInt()
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_cursorIndexOfStatus).toInt()
        val _tmpMembersSyncedAt: Long
        _tmpMembersSyncedAt = _stmt.getLong(_cursorIndexOfMembersSyncedAt)
        val _tmpAvatarMemberIds: String
        _tmpAvatarMemberIds = _stmt.getText(_cursorIndexOfAvatarMemberIds)
        val _tmpTenantKind: Int
        _tmpTenantKind = _stmt.getLong(_cursorIndexOfTenantKind).toInt()
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
        _result =
            GroupInfoEntity(_tmpGroupId, _tmpCid, _tmpName, _tmpOwnerId, _tmpNotice, _tmpType,
                _tmpMemberCount, _tmpMuteAll, _tmpStatus, _tmpMembersSyncedAt, _tmpAvatarMemberIds,
                _tmpTenantKind, _tmpUpdatedAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the message row whose local_id equals value into a MessageEntity, or returns null when
   * no row has that local id.
   */
  private fun loadMessageByLocalId(conn: SQLiteConnection): MessageEntity? {
    val sql: String = "SELECT * FROM message WHERE local_id = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "local_id")
      val _cursorIndexOfCid: Int = getColumnIndexOrThrow(_stmt, "cid")
      val _cursorIndexOfMsgSeq: Int = getColumnIndexOrThrow(_stmt, "msg_seq")
      val _cursorIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
      val _cursorIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "client_msg_id")
      val _cursorIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "sender_id")
      val _cursorIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
      val _cursorIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      // mention_ids comes back as raw text, while branch 16 works on a mentionIds collection of
      // the Message model type.
      val _cursorIndexOfMentionIds: Int = getColumnIndexOrThrow(_stmt, "mention_ids")
      val _cursorIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "reply_to_seq")
      val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _cursorIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "send_status")
      val _cursorIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _cursorIndexOfUploadState: Int = getColumnIndexOrThrow(_stmt, "upload_state")
      val _cursorIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "local_path")
      val _cursorIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
      val _cursorIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _cursorIndexOfLocalFlags: Int = getColumnIndexOrThrow(_stmt, "local_flags")
      val _cursorIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
      val _cursorIndexOfSig: Int = getColumnIndexOrThrow(_stmt, "sig")
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_cursorIndexOfLocalId)
        val _tmpCid: Long
        _tmpCid = _stmt.getLong(_cursorIndexOfCid)
        val _tmpMsgSeq: Long
        _tmpMsgSeq = _stmt.getLong(_cursorIndexOfMsgSeq)
        val _tmpMsgId: Long
        _tmpMsgId = _stmt.getLong(_cursorIndexOfMsgId)
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_cursorIndexOfClientMsgId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_cursorIndexOfSenderId)
        val _tmpMsgType: String
        _tmpMsgType = _stmt.getText(_cursorIndexOfMsgType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_cursorIndexOfContent)
        val _tmpMentionIds: String
        _tmpMentionIds = _stmt.getText(_cursorIndexOfMentionIds)
        val _tmpReplyToSeq: Long
        _tmpReplyToSeq = _stmt.getLong(_cursorIndexOfReplyToSeq)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_cursorIndexOfStatus).toInt()
        val _tmpSendStatus: Int
        _tmpSendStatus = _stmt.getLong(_cursorIndexOfSendStatus).toInt()
        val _tmpAttempts: Int
        _tmpAttempts = _stmt.getLong(_cursorIndexOfAttempts).toInt()
        val _tmpUploadState: Int
        _tmpUploadState = _stmt.getLong(_cursorIndexOfUploadState).toInt()
        val _tmpLocalPath: String
        _tmpLocalPath = _stmt.getText(_cursorIndexOfLocalPath)
        val _tmpErrorCode: Int
        _tmpErrorCode = _stmt.getLong(_cursorIndexOfErrorCode).toInt()
        val _tmpTs: Long
        _tmpTs = _stmt.getLong(_cursorIndexOfTs)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
        val _tmpLocalFlags: Int
        _tmpLocalFlags = _stmt.getLong(_cursorIndexOfLocalFlags).toInt()
        // transcript is the only column checked with isNull, so a NULL there becomes a Kotlin
        // null. Every other text column goes through getText straight into a non-null String.
        val _tmpTranscript: String?
        if (_stmt.isNull(_cursorIndexOfTranscript)) {
          _tmpTranscript = null
        } else {
          _tmpTranscript = _stmt.getText(_cursorIndexOfTranscript)
        }
        val _tmpSig: String
        _tmpSig = _stmt.getText(_cursorIndexOfSig)
        // Twenty-one positional arguments follow the MessageEntity constructor, with the nullable
        // transcript passed just before sig.
        _result =
            MessageEntity(_tmpLocalId, _tmpCid, _tmpMsgSeq, _tmpMsgId, _tmpClientMsgId, _tmpSenderId,
                _tmpMsgType, _tmpContent, _tmpMentionIds, _tmpReplyToSeq, _tmpStatus, _tmpSendStatus,
                _tmpAttempts, _tmpUploadState, _tmpLocalPath, _tmpErrorCode, _tmpTs, _tmpCreatedAt,
                _tmpLocalFlags, _tmpTranscript, _tmpSig)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every message of the conversation whose cid equals value and returns the count that
   * getTotalChangedRows reports for the connection.
   */
  private fun deleteMessagesByCid(conn: SQLiteConnection): Int {
    val sql: String = "DELETE FROM message WHERE cid = ?"
    val _stmt: SQLiteStatement = conn.prepare(sql)
    try {
      _stmt.bindLong(1, value)
      _stmt.step()
      // The count is taken from the connection rather than the statement, and it is read right
      // after step, before the statement closes and before anything else runs on conn in this
      // call.
      return getTotalChangedRows(conn)
    } finally {
      _stmt.close()
    }
  }
}
