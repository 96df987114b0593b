/*
 * Reads the current row of a `SELECT *` statement into an entity, finding every column by name,
 * for the DAO methods whose queries have no row-mapping class of their own.
 */
package im.data.room

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Each reader looks its columns up by name, so a query's column order does not matter, but each
 * entity constructor takes its values by position, so the argument order must follow the
 * constructor, not the table.
 */
internal object EntityRows {
    /**
     * getColumnIndexOrThrow fails when the result has no column of that name, so a query missing a
     * column stops here rather than reading another column.
     */
    private fun SQLiteStatement.long(name: String): Long = getLong(getColumnIndexOrThrow(this, name))

    /**
     * Read as a 64-bit long and narrowed, so a stored value outside the Int range keeps only its
     * low 32 bits; flag columns such as is_top come through as these numbers.
     */
    private fun SQLiteStatement.int(name: String): Int = getLong(getColumnIndexOrThrow(this, name)).toInt()

    /**
     * Not null-checked; transcript in message() is the only column in this object read with an
     * isNull check first.
     */
    private fun SQLiteStatement.text(name: String): String = getText(getColumnIndexOrThrow(this, name))

    /** Runs [sql] with [id] bound as its only argument and reads the first row, or null. */
    @JvmStatic
    fun <T> one(c: SQLiteConnection, sql: String, id: Long, read: (SQLiteStatement) -> T): T? {
        val stmt = c.prepare(sql)
        try {
            stmt.bindLong(1, id)
            // Only the first row is read; any further rows are left unstepped and dropped with the
            // statement.
            return if (stmt.step()) read(stmt) else null
        } finally {
            // Closed even when binding or read throws, so read must take what it needs from the
            // statement before returning rather than keep it.
            stmt.close()
        }
    }

    /** Runs [sql], which takes no arguments, to completion. */
    @JvmStatic
    fun exec(c: SQLiteConnection, sql: String) {
        val stmt = c.prepare(sql)
        try {
            // One step suffices for a statement that writes and returns no rows; the finally
            // releases it even when step throws.
            stmt.step()
        } finally {
            stmt.close()
        }
    }

    /** Steps [stmt] through all its rows, reading each with [read]. */
    @JvmStatic
    fun <T> list(stmt: SQLiteStatement, read: (SQLiteStatement) -> T): List<T> {
        val out = mutableListOf<T>()
        // An empty result gives an empty list; stmt is not closed here, so whoever prepared it
        // closes it.
        while (stmt.step()) out.add(read(stmt))
        return out
    }

    @JvmStatic
    fun announcement(s: SQLiteStatement) = AnnouncementEntity(
        s.long("announcement_id"), s.text("source"), s.text("source_name"), s.text("publisher_name"),
        s.text("title"), s.text("body"), s.int("level"), s.long("published_at"), s.long("expire_at"),
        s.long("read_at"), s.long("acked_at"), s.text("cover_url"),
    )

    @JvmStatic
    fun calendar(s: SQLiteStatement) = CalendarEventEntity(
        s.long("event_id"), s.long("organizer_id"), s.text("title"), s.long("start_at"), s.long("end_at"),
        s.int("all_day"), s.int("meeting"), s.text("location"), s.text("notes"), s.text("reminders"),
        s.text("attendees"), s.int("my_rsvp"), s.long("updated_at"),
    )

    /**
     * The 28 values follow the same order as the SET list of the conversation update in
     * DaoUpdateAdapter, from cid to archive_days.
     */
    @JvmStatic
    fun conversation(s: SQLiteStatement) = ConversationEntity(
        s.long("cid"), s.int("type"), s.long("peer_id"), s.long("group_id"), s.long("synced_seq"),
        s.long("min_seq"), s.long("remote_max_seq"), s.long("min_visible_seq"), s.long("retained_from_seq"),
        s.int("has_more_history"), s.long("read_seq"), s.long("peer_read_seq"), s.long("mention_seq"),
        s.int("is_top"), s.int("is_muted"), s.int("is_deleted"), s.int("is_member"), s.int("marked_unread"),
        s.long("version"), s.long("last_msg_seq"), s.long("last_msg_ts"), s.text("last_msg_summary"),
        s.int("last_msg_status"), s.text("draft"), s.long("draft_ts"), s.long("updated_at"),
        s.int("left_locally"), s.int("archive_days"),
    )

    @JvmStatic
    fun favorite(s: SQLiteStatement) = FavoriteEntity(
        s.long("favorite_id"), s.text("type"), s.text("content"), s.long("src_cid"), s.long("src_seq"),
        s.int("src_conv_type"), s.text("src_conv_name"), s.long("src_sender_id"), s.text("src_sender_name"),
        s.long("src_ts"), s.long("created_at"),
    )

    @JvmStatic
    fun app(s: SQLiteStatement) = AppEntity(
        s.long("app_id"), s.text("name"), s.text("icon"), s.text("description"), s.text("category"),
        s.text("homepage_url"), s.text("scopes"), s.text("domain_whitelist"), s.int("badge"),
        s.int("is_favorite"), s.int("favorite_sort"), s.int("sort"), s.long("bot_user_id"), s.text("menu"),
        s.text("pc_homepage_url"),
    )

    @JvmStatic
    fun driveTransfer(s: SQLiteStatement) = DriveTransferEntity(
        s.text("task_id"), s.int("direction"), s.int("state"), s.text("local_path"), s.text("name"),
        s.long("size"), s.long("parent_id"), s.text("on_conflict"), s.long("hold_id"), s.text("sha256"),
        s.text("object_key"), s.text("upload_id"), s.text("parts"), s.long("node_id"), s.long("version_id"),
        s.long("done_bytes"), s.int("error_code"), s.long("created_at"), s.long("updated_at"),
    )

    @JvmStatic
    fun groupInfo(s: SQLiteStatement) = GroupInfoEntity(
        s.long("group_id"), s.long("cid"), s.text("name"), s.long("owner_id"), s.text("notice"), s.int("type"),
        s.int("member_count"), s.int("mute_all"), s.int("status"), s.long("members_synced_at"),
        s.text("avatar_member_ids"), s.int("tenant_kind"), s.long("updated_at"),
    )

    @JvmStatic
    fun groupMember(s: SQLiteStatement) = GroupMemberEntity(
        s.long("group_id"), s.long("user_id"), s.int("role"), s.text("nickname"), s.long("joined_at"),
        s.long("muted_until"),
    )

    /**
     * Note the constructor order: cid, from_seq, can_fill, then to_seq last.
     */
    @JvmStatic
    fun gap(s: SQLiteStatement) = GapEntity(s.long("cid"), s.long("from_seq"), s.int("can_fill"), s.long("to_seq"))

    @JvmStatic
    fun message(s: SQLiteStatement): MessageEntity {
        // The index is looked up once and used for both isNull and getText, so a NULL transcript
        // becomes null instead of going through text(), which has no null check.
        val transcript = getColumnIndexOrThrow(s, "transcript")
        return MessageEntity(
            s.long("local_id"), s.long("cid"), s.long("msg_seq"), s.long("msg_id"), s.text("client_msg_id"),
            s.long("sender_id"), s.text("msg_type"), s.text("content"), s.text("mention_ids"),
            s.long("reply_to_seq"), s.int("status"), s.int("send_status"), s.int("attempts"),
            s.int("upload_state"), s.text("local_path"), s.int("error_code"), s.long("ts"), s.long("created_at"),
            s.int("local_flags"), if (s.isNull(transcript)) null else s.getText(transcript), s.text("sig"),
        )
    }
}
