/*
 * Defines the Room database that stores this app's messaging data in 18 SQLite tables and hands
 * out one data-access object per area. Room drives it through the delegate from
 * createOpenDelegate. On a new database file createAllTables builds every table and index and
 * records an identity hash. After a migration onValidateSchema compares each live table with the
 * expected layout. On every open, onOpen starts invalidation tracking over the table list in
 * createInvalidationTracker. The DAO implementations are created lazily, each with this instance,
 * and the same table names recur in dropAllTables, clearAllTables and the tracker, so a table
 * change must be made in all of them.
 */
package im.data.room

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * UNCHECKED_CAST and LocalVariableName silence warnings that this class's code would raise, such
 * as the underscore-prefixed locals like _openDelegate and _typeConvertersMap.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class ImRoomDatabase_Impl : ImRoomDatabase() {
  /**
   * Each DAO is held in a Kotlin lazy, so its implementation is built on first access only and
   * then reused. The default lazy mode synchronizes that first initialization, so concurrent first
   * calls still get one shared instance. Every implementation receives this database, so its
   * queries run through this instance's connections and invalidation tracker.
   */
  private val _messageDao = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Backs conversations(). It is built on first call, and later calls return the same
   * ConversationDao_Impl.
   */
  private val _conversationDao = lazy {
    ConversationDao_Impl(this)
  }

  /**
   * Backs org(). As with the other holders, the OrgDao_Impl is created only if org() is actually
   * called.
   */
  private val _orgDao = lazy {
    OrgDao_Impl(this)
  }

  /**
   * Backs groups(), returning a single GroupDao_Impl bound to this database.
   */
  private val _groupDao = lazy {
    GroupDao_Impl(this)
  }

  /**
   * Backs kv(). The lazy keeps one KvDao_Impl for the lifetime of this database object.
   */
  private val _kvDao = lazy {
    KvDao_Impl(this)
  }

  /**
   * Backs apps() with one lazily created AppDao_Impl.
   */
  private val _appDao = lazy {
    AppDao_Impl(this)
  }

  /**
   * Backs friends() with one lazily created FriendDao_Impl.
   */
  private val _friendDao = lazy {
    FriendDao_Impl(this)
  }

  /**
   * Backs announcements() with one lazily created AnnouncementDao_Impl.
   */
  private val _announcementDao = lazy {
    AnnouncementDao_Impl(this)
  }

  /**
   * Backs calendar() with one lazily created CalendarDao_Impl.
   */
  private val _calendarDao = lazy {
    CalendarDao_Impl(this)
  }

  /**
   * Backs favorites() with one lazily created FavoriteDao_Impl.
   */
  private val _favoriteDao = lazy {
    FavoriteDao_Impl(this)
  }

  /**
   * Backs reactions() with one lazily created ReactionDao_Impl.
   */
  private val _reactionDao = lazy {
    ReactionDao_Impl(this)
  }

  /**
   * Backs gaps() with one lazily created GapDao_Impl.
   */
  private val _gapDao = lazy {
    GapDao_Impl(this)
  }

  /**
   * Backs driveTransfers() with one lazily created DriveTransferDao_Impl.
   */
  private val _driveTransferDao = lazy {
    DriveTransferDao_Impl(this)
  }

  /**
   * Supplies the object Room uses when it opens the database file. Its callbacks are the only
   * place the schema is created, dropped and checked, so the table definitions here, the
   * validation blocks and the table lists further down must agree column for column.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 34, is the schema version Room compares with the version stored in the
    // database file to decide whether migrations must run. The first hash string is the identity
    // written into room_master_table at the end of createAllTables, and both strings are what a
    // stored identity is checked against on later opens. Changing any table without changing the
    // version leaves existing files with a stale layout.
    val _openDelegate = object : RoomOpenDelegate(34, "651f8058c004239fe914e24605108a6e", "8310bb2df563bb8672a8acd7c043ed2e") {
      // Runs only when Room creates a fresh database. Every statement uses IF NOT EXISTS, so
      // running it over tables that are already present does nothing. The identity row is written
      // last, after all tables exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // local_id is declared AUTOINCREMENT, so SQLite never reuses an id. For example, if rows 1
        // to 3 exist and row 3 is deleted, the next insert gets 4, not 3. cid, client_msg_id,
        // sender_id, msg_type, content and created_at have no default, so an insert that omits any
        // of them breaks NOT NULL and fails. transcript is the only column that accepts NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message` (`local_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cid` INTEGER NOT NULL, `msg_seq` INTEGER NOT NULL DEFAULT 0, `msg_id` INTEGER NOT NULL DEFAULT 0, `client_msg_id` TEXT NOT NULL, `sender_id` INTEGER NOT NULL, `msg_type` TEXT NOT NULL, `content` TEXT NOT NULL, `mention_ids` TEXT NOT NULL DEFAULT '', `reply_to_seq` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `send_status` INTEGER NOT NULL DEFAULT 1, `attempts` INTEGER NOT NULL DEFAULT 0, `upload_state` INTEGER NOT NULL DEFAULT 0, `local_path` TEXT NOT NULL DEFAULT '', `error_code` INTEGER NOT NULL DEFAULT 0, `ts` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL, `local_flags` INTEGER NOT NULL DEFAULT 0, `transcript` TEXT, `sig` TEXT NOT NULL DEFAULT '')")
        // Unique over the pair, not over client_msg_id alone. Rows (cid 7, "x") and (cid 8, "x")
        // can coexist, but a second (cid 7, "x") breaks the constraint, and the outcome (abort,
        // replace or ignore) depends on the conflict clause of the inserting statement.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_cid_client_msg_id` ON `message` (`cid`, `client_msg_id`)")
        // SQLite can use a composite index only from its leftmost column. Lookups by cid, or by
        // cid plus a msg_seq range, can use it; a condition on msg_seq alone cannot.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_cid_msg_seq` ON `message` (`cid`, `msg_seq`)")
        // For one send_status value, the index keeps rows already ordered by created_at, so such a
        // lookup can read them oldest first without a separate sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_send_status_created_at` ON `message` (`send_status`, `created_at`)")
        // This index and idx_msg_type use custom names rather than the index_<table>_<columns>
        // pattern. Validation compares index names exactly, so any rename must also be made in the
        // matching TableInfo.Index entry.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_ts` ON `message` (`cid`, `ts`, `msg_seq`)")
        // Within one cid and msg_type, rows are held in msg_seq order, which serves filtering
        // messages of one type inside a conversation ordered by sequence.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_type` ON `message` (`cid`, `msg_type`, `msg_seq`)")
        // cid is the only key and is not autoincrement, so the caller must supply it; type is the
        // other column without a default. Every other column is NOT NULL with a default: 0 or
        // empty text for most, but 1 for has_more_history, is_member and last_msg_status, so rows
        // inserted without those columns start at 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`cid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `peer_id` INTEGER NOT NULL DEFAULT 0, `group_id` INTEGER NOT NULL DEFAULT 0, `synced_seq` INTEGER NOT NULL DEFAULT 0, `min_seq` INTEGER NOT NULL DEFAULT 0, `remote_max_seq` INTEGER NOT NULL DEFAULT 0, `min_visible_seq` INTEGER NOT NULL DEFAULT 0, `retained_from_seq` INTEGER NOT NULL DEFAULT 0, `has_more_history` INTEGER NOT NULL DEFAULT 1, `read_seq` INTEGER NOT NULL DEFAULT 0, `peer_read_seq` INTEGER NOT NULL DEFAULT 0, `mention_seq` INTEGER NOT NULL DEFAULT 0, `is_top` INTEGER NOT NULL DEFAULT 0, `is_muted` INTEGER NOT NULL DEFAULT 0, `is_deleted` INTEGER NOT NULL DEFAULT 0, `is_member` INTEGER NOT NULL DEFAULT 1, `marked_unread` INTEGER NOT NULL DEFAULT 0, `version` INTEGER NOT NULL DEFAULT 0, `last_msg_seq` INTEGER NOT NULL DEFAULT 0, `last_msg_ts` INTEGER NOT NULL DEFAULT 0, `last_msg_summary` TEXT NOT NULL DEFAULT '', `last_msg_status` INTEGER NOT NULL DEFAULT 1, `draft` TEXT NOT NULL DEFAULT '', `draft_ts` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, `left_locally` INTEGER NOT NULL DEFAULT 0, `archive_days` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`))")
        // Column order matters for use: equality on is_deleted, then on is_top, then ordering or a
        // range on last_msg_ts can all be served from this one index; a condition on is_top alone
        // cannot use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_is_deleted_is_top_last_msg_ts` ON `conversation` (`is_deleted`, `is_top`, `last_msg_ts`)")
        // user_id is the key and name is the only other column without a default. kind,
        // tenant_kind, status and role default to 1, while the remaining numeric columns default
        // to 0 and the text columns to empty text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user` (`user_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `name_pinyin` TEXT NOT NULL DEFAULT '', `name_initials` TEXT NOT NULL DEFAULT '', `avatar` TEXT NOT NULL DEFAULT '', `phone` TEXT NOT NULL DEFAULT '', `main_dept_id` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `role` INTEGER NOT NULL DEFAULT 1, `updated_at` INTEGER NOT NULL DEFAULT 0, `im_id` TEXT NOT NULL DEFAULT '', `gender` INTEGER NOT NULL DEFAULT 0, `signature` TEXT NOT NULL DEFAULT '', `email` TEXT NOT NULL DEFAULT '', `tel` TEXT NOT NULL DEFAULT '', `kind` INTEGER NOT NULL DEFAULT 1, `tenant_id` INTEGER NOT NULL DEFAULT 0, `tenant_name` TEXT NOT NULL DEFAULT '', `tenant_kind` INTEGER NOT NULL DEFAULT 1, `work_status` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`user_id`))")
        // Serves equality and ordering on name_pinyin. Rows inserted without a value all share the
        // empty-text default and group together at the start of the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_name_pinyin` ON `user` (`name_pinyin`)")
        // name and path must be given on insert; parent_id, sort and user_count fall back to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `department` (`dept_id` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL DEFAULT 0, `name` TEXT NOT NULL, `path` TEXT NOT NULL, `sort` INTEGER NOT NULL DEFAULT 0, `user_count` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`dept_id`))")
        // Rows with the same parent_id are kept in sort order. For example, parents 3 with sorts
        // 2, 1 and 5 are read back as 1, 2, 5 when listed through this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_department_parent_id_sort` ON `department` (`parent_id`, `sort`)")
        // A link table keyed by the pair, so one user can appear under many departments but the
        // same (user_id, dept_id) pair cannot repeat. The key's own index leads with user_id; the
        // next index exists for lookups by dept_id alone, which the key cannot serve.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_department` (`user_id` INTEGER NOT NULL, `dept_id` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `dept_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_department_dept_id` ON `user_department` (`dept_id`)")
        // group_id is the key; cid, name and owner_id have no default and must be supplied. type,
        // status and tenant_kind default to 1, and avatar_member_ids and notice default to empty
        // text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_info` (`group_id` INTEGER NOT NULL, `cid` INTEGER NOT NULL, `name` TEXT NOT NULL, `owner_id` INTEGER NOT NULL, `notice` TEXT NOT NULL DEFAULT '', `type` INTEGER NOT NULL DEFAULT 1, `member_count` INTEGER NOT NULL DEFAULT 0, `mute_all` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `members_synced_at` INTEGER NOT NULL DEFAULT 0, `avatar_member_ids` TEXT NOT NULL DEFAULT '', `tenant_kind` INTEGER NOT NULL DEFAULT 1, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`group_id`))")
        // Keyed by (group_id, user_id), so each user appears once per group. Lookups by group_id
        // use the leading key column, while a lookup by user_id alone has no index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_member` (`group_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `role` INTEGER NOT NULL DEFAULT 1, `nickname` TEXT NOT NULL DEFAULT '', `joined_at` INTEGER NOT NULL DEFAULT 0, `muted_until` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`group_id`, `user_id`))")
        // Both columns are required text and key is the primary key, so writing an existing key
        // collides unless the statement replaces or ignores it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kv` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // name and homepage_url are required. scopes, domain_whitelist and menu default to the
        // literal text '[]', not to NULL or empty text, so readers of those columns see that text
        // when no value was inserted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app` (`app_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL DEFAULT '', `description` TEXT NOT NULL DEFAULT '', `category` TEXT NOT NULL DEFAULT '', `homepage_url` TEXT NOT NULL, `scopes` TEXT NOT NULL DEFAULT '[]', `domain_whitelist` TEXT NOT NULL DEFAULT '[]', `badge` INTEGER NOT NULL DEFAULT 0, `is_favorite` INTEGER NOT NULL DEFAULT 0, `favorite_sort` INTEGER NOT NULL DEFAULT 0, `sort` INTEGER NOT NULL DEFAULT 0, `bot_user_id` INTEGER NOT NULL DEFAULT 0, `menu` TEXT NOT NULL DEFAULT '[]', `pc_homepage_url` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`app_id`))")
        // One row per user_id. remark and created_at default to empty text and 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `friend` (`user_id` INTEGER NOT NULL, `remark` TEXT NOT NULL DEFAULT '', `created_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`user_id`))")
        // request_id is the key; from_user_id and to_user_id must be supplied, and status defaults
        // to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `friend_request` (`request_id` INTEGER NOT NULL, `from_user_id` INTEGER NOT NULL, `to_user_id` INTEGER NOT NULL, `message` TEXT NOT NULL DEFAULT '', `status` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`request_id`))")
        // source, title, body and published_at are required. level defaults to 1, and expire_at,
        // read_at and acked_at default to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `announcement` (`announcement_id` INTEGER NOT NULL, `source` TEXT NOT NULL, `source_name` TEXT NOT NULL DEFAULT '', `publisher_name` TEXT NOT NULL DEFAULT '', `title` TEXT NOT NULL, `body` TEXT NOT NULL, `level` INTEGER NOT NULL DEFAULT 1, `published_at` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL DEFAULT 0, `read_at` INTEGER NOT NULL DEFAULT 0, `acked_at` INTEGER NOT NULL DEFAULT 0, `cover_url` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`announcement_id`))")
        // Lets announcements be ranged or ordered by published_at without a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_announcement_published_at` ON `announcement` (`published_at`)")
        // direction is text defaulting to the literal 'down'. The validation entry must hold the
        // same quoted literal, "'down'", or the comparison fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tenant_link` (`link_id` INTEGER NOT NULL, `tenant_id` INTEGER NOT NULL, `tenant_name` TEXT NOT NULL DEFAULT '', `tenant_kind` INTEGER NOT NULL DEFAULT 1, `direction` TEXT NOT NULL DEFAULT 'down', `member_ids` TEXT NOT NULL DEFAULT '', `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`link_id`))")
        // start_at, end_at and updated_at have no default and must be supplied on insert.
        // reminders and attendees default to the text '[]', and all_day, meeting and my_rsvp
        // default to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calendar_event` (`event_id` INTEGER NOT NULL, `organizer_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL, `all_day` INTEGER NOT NULL DEFAULT 0, `meeting` INTEGER NOT NULL DEFAULT 0, `location` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL DEFAULT '', `reminders` TEXT NOT NULL DEFAULT '[]', `attendees` TEXT NOT NULL DEFAULT '[]', `my_rsvp` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`event_id`))")
        // Two separate single-column indices follow. Each serves range conditions or ordering on
        // its own column only; neither holds the other column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_calendar_start` ON `calendar_event` (`start_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_calendar_end` ON `calendar_event` (`end_at`)")
        // favorite_id is the key. Every src_ column except src_conv_name and src_sender_name is
        // required, as are type, content and created_at.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite` (`favorite_id` INTEGER NOT NULL, `type` TEXT NOT NULL, `content` TEXT NOT NULL, `src_cid` INTEGER NOT NULL, `src_seq` INTEGER NOT NULL, `src_conv_type` INTEGER NOT NULL, `src_conv_name` TEXT NOT NULL DEFAULT '', `src_sender_id` INTEGER NOT NULL, `src_sender_name` TEXT NOT NULL DEFAULT '', `src_ts` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`favorite_id`))")
        // Serves ordering or ranges on created_at for favorites.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_favorite_created` ON `favorite` (`created_at`)")
        // One row per (cid, msg_seq) pair. reactions defaults to the text '[]', so a row inserted
        // with only the key still holds that text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_reaction` (`cid` INTEGER NOT NULL, `msg_seq` INTEGER NOT NULL, `reactions` TEXT NOT NULL DEFAULT '[]', `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`, `msg_seq`))")
        // Keyed by (cid, from_seq) only. Two rows with the same cid and from_seq collide even when
        // their to_seq differs, so at most one row per start point exists in each cid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_gap` (`cid` INTEGER NOT NULL, `from_seq` INTEGER NOT NULL, `to_seq` INTEGER NOT NULL, `can_fill` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`, `from_seq`))")
        // task_id is a TEXT primary key, so it is not a rowid alias and the caller must supply a
        // string id. direction, state, local_path, name, size, created_at and updated_at are
        // required; parts defaults to '[]' and the other columns to 0 or empty text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drive_transfer` (`task_id` TEXT NOT NULL, `direction` INTEGER NOT NULL, `state` INTEGER NOT NULL, `local_path` TEXT NOT NULL, `name` TEXT NOT NULL, `size` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL DEFAULT 0, `on_conflict` TEXT NOT NULL DEFAULT '', `hold_id` INTEGER NOT NULL DEFAULT 0, `sha256` TEXT NOT NULL DEFAULT '', `object_key` TEXT NOT NULL DEFAULT '', `upload_id` TEXT NOT NULL DEFAULT '', `parts` TEXT NOT NULL DEFAULT '[]', `node_id` INTEGER NOT NULL DEFAULT 0, `version_id` INTEGER NOT NULL DEFAULT 0, `done_bytes` INTEGER NOT NULL DEFAULT 0, `error_code` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`task_id`))")
        // Rows sharing a state value are kept in created_at order, so a lookup by state can return
        // the oldest entries first.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_drive_transfer_state` ON `drive_transfer` (`state`, `created_at`)")
        // Room's bookkeeping table. It is created without backticks and with IF NOT EXISTS, so
        // running it again over an existing table does nothing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The id is the primary key and is always the same fixed value, so INSERT OR REPLACE keeps
        // exactly one row and overwrites it. The stored hash is the same string passed first to
        // the delegate; Room reads this row back on later opens and will not open the file if it
        // matches neither hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '651f8058c004239fe914e24605108a6e')")
      }

      // Drops the 18 data tables named here. SQLite drops a table's indices with it, so no DROP
      // INDEX statements are needed. room_master_table is not dropped, so its identity row
      // survives until createAllTables replaces it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // IF EXISTS makes each drop a no-op when the table is already missing, so the sequence
        // runs to the end on a partial schema.
        connection.execSQL("DROP TABLE IF EXISTS `message`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `user`")
        connection.execSQL("DROP TABLE IF EXISTS `department`")
        connection.execSQL("DROP TABLE IF EXISTS `user_department`")
        connection.execSQL("DROP TABLE IF EXISTS `group_info`")
        connection.execSQL("DROP TABLE IF EXISTS `group_member`")
        connection.execSQL("DROP TABLE IF EXISTS `kv`")
        connection.execSQL("DROP TABLE IF EXISTS `app`")
        connection.execSQL("DROP TABLE IF EXISTS `friend`")
        connection.execSQL("DROP TABLE IF EXISTS `friend_request`")
        connection.execSQL("DROP TABLE IF EXISTS `announcement`")
        connection.execSQL("DROP TABLE IF EXISTS `tenant_link`")
        connection.execSQL("DROP TABLE IF EXISTS `calendar_event`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite`")
        connection.execSQL("DROP TABLE IF EXISTS `message_reaction`")
        connection.execSQL("DROP TABLE IF EXISTS `message_gap`")
        connection.execSQL("DROP TABLE IF EXISTS `drive_transfer`")
      }

      // Nothing extra runs after a fresh create; the tables and identity row from createAllTables
      // are all the setup.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, whether the file was just created, migrated or already current.
      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker on this connection so that writes to the tables listed
        // in createInvalidationTracker can notify observers of those tables.
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations are applied.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before migrations change tables. None of the tables
        // defined here are FTS tables, and the shadow-table map in createInvalidationTracker is
        // empty.
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs between the migrations and the schema check that follows them.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the live schema table by table in creation order and returns at the first mismatch,
      // so a failure names only that table and later tables are not examined. Each block builds
      // the expected columns, foreign keys and indices, reads the actual table from the connection
      // and compares the two. Only when all 18 match does it report success.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Keyed by column name. Each entry must mirror the column's CREATE TABLE clause in
        // createAllTables exactly.
        val _columnsMessage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, whether NOT NULL applies, primary-key
        // position, default SQL text or null, and origin. Position 1 marks local_id as the sole
        // key column; 0 on the other columns means they are not in the key.
        _columnsMessage.put("local_id", TableInfo.Column("local_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("cid", TableInfo.Column("cid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is the SQL literal as written after DEFAULT, so DEFAULT 0 becomes "0" and
        // DEFAULT '' becomes "''". A column declared with no DEFAULT, like cid above, carries null
        // here.
        _columnsMessage.put("msg_seq", TableInfo.Column("msg_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("msg_id", TableInfo.Column("msg_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("client_msg_id", TableInfo.Column("client_msg_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("sender_id", TableInfo.Column("sender_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("msg_type", TableInfo.Column("msg_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("mention_ids", TableInfo.Column("mention_ids", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("reply_to_seq", TableInfo.Column("reply_to_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("status", TableInfo.Column("status", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("send_status", TableInfo.Column("send_status", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("upload_state", TableInfo.Column("upload_state", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("local_path", TableInfo.Column("local_path", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("error_code", TableInfo.Column("error_code", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("local_flags", TableInfo.Column("local_flags", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here, matching transcript's missing NOT NULL in the CREATE TABLE
        // statement; every other message column is true.
        _columnsMessage.put("transcript", TableInfo.Column("transcript", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessage.put("sig", TableInfo.Column("sig", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // No table declares foreign keys, so every block compares against an empty set, and the
        // live table must also have none.
        val _foreignKeysMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns in order, and sort order per column. true
        // here matches the CREATE UNIQUE INDEX statement; the other message indices are false.
        _indicesMessage.add(TableInfo.Index("index_message_cid_client_msg_id", true, listOf("cid", "client_msg_id"), listOf("ASC", "ASC")))
        _indicesMessage.add(TableInfo.Index("index_message_cid_msg_seq", false, listOf("cid", "msg_seq"), listOf("ASC", "ASC")))
        _indicesMessage.add(TableInfo.Index("index_message_send_status_created_at", false, listOf("send_status", "created_at"), listOf("ASC", "ASC")))
        _indicesMessage.add(TableInfo.Index("idx_msg_ts", false, listOf("cid", "ts", "msg_seq"), listOf("ASC", "ASC", "ASC")))
        _indicesMessage.add(TableInfo.Index("idx_msg_type", false, listOf("cid", "msg_type", "msg_seq"), listOf("ASC", "ASC", "ASC")))
        // The expected description built from the three collections above.
        val _infoMessage: TableInfo = TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage)
        // Reads the live table's columns, foreign keys and indices through the connection. A table
        // that does not exist reads back with no columns and so fails the comparison below.
        val _existingMessage: TableInfo = TableInfo.read(connection, "message")
        // TableInfo equality compares the table name, columns, foreign keys and indices, so any
        // difference in a type, nullability, key position, default or index name makes the check
        // fail.
        if (!_infoMessage.equals(_existingMessage)) {
          // Reports failure with a message naming the table and its entity class, followed by the
          // expected and found descriptions. trimMargin strips everything up to each leading pipe,
          // so the text starts with "message(" and " Expected:" on the next line.
          return RoomOpenDelegate.ValidationResult(false, """
              |message(im.data.room.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessage + """
              |
              | Found:
              |""".trimMargin() + _existingMessage)
        }
        // Conversation columns. Only cid and type carry null defaults, matching their lack of
        // DEFAULT in createAllTables; cid has key position 1.
        val _columnsConversation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversation.put("cid", TableInfo.Column("cid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("peer_id", TableInfo.Column("peer_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("group_id", TableInfo.Column("group_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("synced_seq", TableInfo.Column("synced_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("min_seq", TableInfo.Column("min_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("remote_max_seq", TableInfo.Column("remote_max_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("min_visible_seq", TableInfo.Column("min_visible_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("retained_from_seq", TableInfo.Column("retained_from_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("has_more_history", TableInfo.Column("has_more_history", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("read_seq", TableInfo.Column("read_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("peer_read_seq", TableInfo.Column("peer_read_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("mention_seq", TableInfo.Column("mention_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("is_top", TableInfo.Column("is_top", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("is_muted", TableInfo.Column("is_muted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("is_deleted", TableInfo.Column("is_deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("is_member", TableInfo.Column("is_member", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("marked_unread", TableInfo.Column("marked_unread", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("last_msg_seq", TableInfo.Column("last_msg_seq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("last_msg_ts", TableInfo.Column("last_msg_ts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("last_msg_summary", TableInfo.Column("last_msg_summary", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("last_msg_status", TableInfo.Column("last_msg_status", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("draft", TableInfo.Column("draft", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("draft_ts", TableInfo.Column("draft_ts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("left_locally", TableInfo.Column("left_locally", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversation.put("archive_days", TableInfo.Column("archive_days", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversation: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index columns are listed in the same order as the CREATE INDEX statement; swapping them
        // would fail validation even though the same columns are covered.
        _indicesConversation.add(TableInfo.Index("index_conversation_is_deleted_is_top_last_msg_ts", false, listOf("is_deleted", "is_top", "last_msg_ts"), listOf("ASC", "ASC", "ASC")))
        val _infoConversation: TableInfo = TableInfo("conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation)
        val _existingConversation: TableInfo = TableInfo.read(connection, "conversation")
        if (!_infoConversation.equals(_existingConversation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversation(im.data.room.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversation + """
              |
              | Found:
              |""".trimMargin() + _existingConversation)
        }
        // User columns. user_id is the key at position 1, and name is the only other column whose
        // default is null.
        val _columnsUser: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUser.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("name_pinyin", TableInfo.Column("name_pinyin", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("name_initials", TableInfo.Column("name_initials", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("phone", TableInfo.Column("phone", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("main_dept_id", TableInfo.Column("main_dept_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("status", TableInfo.Column("status", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("role", TableInfo.Column("role", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("im_id", TableInfo.Column("im_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("gender", TableInfo.Column("gender", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("signature", TableInfo.Column("signature", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("email", TableInfo.Column("email", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("tel", TableInfo.Column("tel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("kind", TableInfo.Column("kind", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("tenant_id", TableInfo.Column("tenant_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("tenant_name", TableInfo.Column("tenant_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("tenant_kind", TableInfo.Column("tenant_kind", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsUser.put("work_status", TableInfo.Column("work_status", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUser: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUser: MutableSet<TableInfo.Index> = mutableSetOf()
        // The single name_pinyin index must be present in the live table under exactly this name.
        _indicesUser.add(TableInfo.Index("index_user_name_pinyin", false, listOf("name_pinyin"), listOf("ASC")))
        val _infoUser: TableInfo = TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser)
        val _existingUser: TableInfo = TableInfo.read(connection, "user")
        if (!_infoUser.equals(_existingUser)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user(im.data.room.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUser + """
              |
              | Found:
              |""".trimMargin() + _existingUser)
        }
        // Department columns. name and path have null defaults because they are required on
        // insert.
        val _columnsDepartment: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDepartment.put("dept_id", TableInfo.Column("dept_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDepartment.put("parent_id", TableInfo.Column("parent_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDepartment.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDepartment.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDepartment.put("sort", TableInfo.Column("sort", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDepartment.put("user_count", TableInfo.Column("user_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDepartment: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDepartment: MutableSet<TableInfo.Index> = mutableSetOf()
        // Two-column index with parent_id first, as in createAllTables.
        _indicesDepartment.add(TableInfo.Index("index_department_parent_id_sort", false, listOf("parent_id", "sort"), listOf("ASC", "ASC")))
        val _infoDepartment: TableInfo = TableInfo("department", _columnsDepartment, _foreignKeysDepartment, _indicesDepartment)
        val _existingDepartment: TableInfo = TableInfo.read(connection, "department")
        if (!_infoDepartment.equals(_existingDepartment)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |department(im.data.room.DepartmentEntity).
              | Expected:
              |""".trimMargin() + _infoDepartment + """
              |
              | Found:
              |""".trimMargin() + _existingDepartment)
        }
        // Columns for the user_department link table.
        val _columnsUserDepartment: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserDepartment.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Key position 2 after user_id's 1 records the composite key order (user_id, dept_id).
        // Declaring the pair the other way round would change these positions and fail the
        // comparison.
        _columnsUserDepartment.put("dept_id", TableInfo.Column("dept_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserDepartment: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserDepartment: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index on dept_id alone, which the composite key cannot serve because it leads with
        // user_id.
        _indicesUserDepartment.add(TableInfo.Index("index_user_department_dept_id", false, listOf("dept_id"), listOf("ASC")))
        val _infoUserDepartment: TableInfo = TableInfo("user_department", _columnsUserDepartment, _foreignKeysUserDepartment, _indicesUserDepartment)
        val _existingUserDepartment: TableInfo = TableInfo.read(connection, "user_department")
        if (!_infoUserDepartment.equals(_existingUserDepartment)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_department(im.data.room.UserDepartmentEntity).
              | Expected:
              |""".trimMargin() + _infoUserDepartment + """
              |
              | Found:
              |""".trimMargin() + _existingUserDepartment)
        }
        // group_info columns. cid, name and owner_id carry null defaults as required columns.
        val _columnsGroupInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupInfo.put("group_id", TableInfo.Column("group_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("cid", TableInfo.Column("cid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("owner_id", TableInfo.Column("owner_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("notice", TableInfo.Column("notice", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("type", TableInfo.Column("type", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("member_count", TableInfo.Column("member_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("mute_all", TableInfo.Column("mute_all", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("status", TableInfo.Column("status", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("members_synced_at", TableInfo.Column("members_synced_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("avatar_member_ids", TableInfo.Column("avatar_member_ids", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("tenant_kind", TableInfo.Column("tenant_kind", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupInfo.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // group_info has no extra indices, so the expected set is empty and the live table must
        // have no named indices either.
        val _indicesGroupInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupInfo: TableInfo = TableInfo("group_info", _columnsGroupInfo, _foreignKeysGroupInfo, _indicesGroupInfo)
        val _existingGroupInfo: TableInfo = TableInfo.read(connection, "group_info")
        if (!_infoGroupInfo.equals(_existingGroupInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_info(im.data.room.GroupInfoEntity).
              | Expected:
              |""".trimMargin() + _infoGroupInfo + """
              |
              | Found:
              |""".trimMargin() + _existingGroupInfo)
        }
        // group_member columns, with group_id at key position 1 and user_id at 2.
        val _columnsGroupMember: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMember.put("group_id", TableInfo.Column("group_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMember.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMember.put("role", TableInfo.Column("role", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMember.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMember.put("joined_at", TableInfo.Column("joined_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMember.put("muted_until", TableInfo.Column("muted_until", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMember: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMember: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMember: TableInfo = TableInfo("group_member", _columnsGroupMember, _foreignKeysGroupMember, _indicesGroupMember)
        val _existingGroupMember: TableInfo = TableInfo.read(connection, "group_member")
        if (!_infoGroupMember.equals(_existingGroupMember)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_member(im.data.room.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMember + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMember)
        }
        // kv columns; both are TEXT and NOT NULL.
        val _columnsKv: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A TEXT column at key position 1, so the key is the string itself.
        _columnsKv.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKv.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKv: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKv: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKv: TableInfo = TableInfo("kv", _columnsKv, _foreignKeysKv, _indicesKv)
        val _existingKv: TableInfo = TableInfo.read(connection, "kv")
        if (!_infoKv.equals(_existingKv)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kv(im.data.room.KvEntity).
              | Expected:
              |""".trimMargin() + _infoKv + """
              |
              | Found:
              |""".trimMargin() + _existingKv)
        }
        // app columns. name and homepage_url have null defaults because they are required.
        val _columnsApp: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsApp.put("app_id", TableInfo.Column("app_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("icon", TableInfo.Column("icon", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("description", TableInfo.Column("description", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("category", TableInfo.Column("category", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("homepage_url", TableInfo.Column("homepage_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default text includes its quotes, so "'[]'" matches DEFAULT '[]' in createAllTables;
        // writing "[]" without quotes would not match.
        _columnsApp.put("scopes", TableInfo.Column("scopes", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("domain_whitelist", TableInfo.Column("domain_whitelist", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("badge", TableInfo.Column("badge", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("is_favorite", TableInfo.Column("is_favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("favorite_sort", TableInfo.Column("favorite_sort", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("sort", TableInfo.Column("sort", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("bot_user_id", TableInfo.Column("bot_user_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("menu", TableInfo.Column("menu", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsApp.put("pc_homepage_url", TableInfo.Column("pc_homepage_url", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysApp: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesApp: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoApp: TableInfo = TableInfo("app", _columnsApp, _foreignKeysApp, _indicesApp)
        val _existingApp: TableInfo = TableInfo.read(connection, "app")
        if (!_infoApp.equals(_existingApp)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app(im.data.room.AppEntity).
              | Expected:
              |""".trimMargin() + _infoApp + """
              |
              | Found:
              |""".trimMargin() + _existingApp)
        }
        // friend columns, keyed by user_id.
        val _columnsFriend: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFriend.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriend.put("remark", TableInfo.Column("remark", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFriend.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFriend: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFriend: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFriend: TableInfo = TableInfo("friend", _columnsFriend, _foreignKeysFriend, _indicesFriend)
        val _existingFriend: TableInfo = TableInfo.read(connection, "friend")
        if (!_infoFriend.equals(_existingFriend)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |friend(im.data.room.FriendEntity).
              | Expected:
              |""".trimMargin() + _infoFriend + """
              |
              | Found:
              |""".trimMargin() + _existingFriend)
        }
        // friend_request columns. from_user_id and to_user_id are required, and status defaults to
        // "0".
        val _columnsFriendRequest: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFriendRequest.put("request_id", TableInfo.Column("request_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendRequest.put("from_user_id", TableInfo.Column("from_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendRequest.put("to_user_id", TableInfo.Column("to_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendRequest.put("message", TableInfo.Column("message", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendRequest.put("status", TableInfo.Column("status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendRequest.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendRequest.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFriendRequest: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFriendRequest: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFriendRequest: TableInfo = TableInfo("friend_request", _columnsFriendRequest, _foreignKeysFriendRequest, _indicesFriendRequest)
        val _existingFriendRequest: TableInfo = TableInfo.read(connection, "friend_request")
        if (!_infoFriendRequest.equals(_existingFriendRequest)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |friend_request(im.data.room.FriendRequestEntity).
              | Expected:
              |""".trimMargin() + _infoFriendRequest + """
              |
              | Found:
              |""".trimMargin() + _existingFriendRequest)
        }
        // announcement columns. Four of them (source, title, body, published_at) have null
        // defaults because they are required.
        val _columnsAnnouncement: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnnouncement.put("announcement_id", TableInfo.Column("announcement_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("source_name", TableInfo.Column("source_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("publisher_name", TableInfo.Column("publisher_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("level", TableInfo.Column("level", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("published_at", TableInfo.Column("published_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("expire_at", TableInfo.Column("expire_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("read_at", TableInfo.Column("read_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("acked_at", TableInfo.Column("acked_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnouncement.put("cover_url", TableInfo.Column("cover_url", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnnouncement: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnnouncement: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match index_announcement_published_at, including its name.
        _indicesAnnouncement.add(TableInfo.Index("index_announcement_published_at", false, listOf("published_at"), listOf("ASC")))
        val _infoAnnouncement: TableInfo = TableInfo("announcement", _columnsAnnouncement, _foreignKeysAnnouncement, _indicesAnnouncement)
        val _existingAnnouncement: TableInfo = TableInfo.read(connection, "announcement")
        if (!_infoAnnouncement.equals(_existingAnnouncement)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |announcement(im.data.room.AnnouncementEntity).
              | Expected:
              |""".trimMargin() + _infoAnnouncement + """
              |
              | Found:
              |""".trimMargin() + _existingAnnouncement)
        }
        // tenant_link columns. tenant_id is required, and direction's default is the quoted
        // literal "'down'".
        val _columnsTenantLink: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTenantLink.put("link_id", TableInfo.Column("link_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTenantLink.put("tenant_id", TableInfo.Column("tenant_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTenantLink.put("tenant_name", TableInfo.Column("tenant_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsTenantLink.put("tenant_kind", TableInfo.Column("tenant_kind", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsTenantLink.put("direction", TableInfo.Column("direction", "TEXT", true, 0, "'down'", TableInfo.CREATED_FROM_ENTITY))
        _columnsTenantLink.put("member_ids", TableInfo.Column("member_ids", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsTenantLink.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTenantLink: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTenantLink: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTenantLink: TableInfo = TableInfo("tenant_link", _columnsTenantLink, _foreignKeysTenantLink, _indicesTenantLink)
        val _existingTenantLink: TableInfo = TableInfo.read(connection, "tenant_link")
        if (!_infoTenantLink.equals(_existingTenantLink)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tenant_link(im.data.room.TenantLinkEntity).
              | Expected:
              |""".trimMargin() + _infoTenantLink + """
              |
              | Found:
              |""".trimMargin() + _existingTenantLink)
        }
        // calendar_event columns. start_at, end_at and updated_at carry null defaults because they
        // are required.
        val _columnsCalendarEvent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCalendarEvent.put("event_id", TableInfo.Column("event_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("organizer_id", TableInfo.Column("organizer_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("start_at", TableInfo.Column("start_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("end_at", TableInfo.Column("end_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("all_day", TableInfo.Column("all_day", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("meeting", TableInfo.Column("meeting", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("location", TableInfo.Column("location", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("notes", TableInfo.Column("notes", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("reminders", TableInfo.Column("reminders", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("attendees", TableInfo.Column("attendees", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("my_rsvp", TableInfo.Column("my_rsvp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarEvent.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalendarEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalendarEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both calendar indices must exist under their custom names, idx_calendar_start and
        // idx_calendar_end.
        _indicesCalendarEvent.add(TableInfo.Index("idx_calendar_start", false, listOf("start_at"), listOf("ASC")))
        _indicesCalendarEvent.add(TableInfo.Index("idx_calendar_end", false, listOf("end_at"), listOf("ASC")))
        val _infoCalendarEvent: TableInfo = TableInfo("calendar_event", _columnsCalendarEvent, _foreignKeysCalendarEvent, _indicesCalendarEvent)
        val _existingCalendarEvent: TableInfo = TableInfo.read(connection, "calendar_event")
        if (!_infoCalendarEvent.equals(_existingCalendarEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |calendar_event(im.data.room.CalendarEventEntity).
              | Expected:
              |""".trimMargin() + _infoCalendarEvent + """
              |
              | Found:
              |""".trimMargin() + _existingCalendarEvent)
        }
        // favorite columns. All src_ fields except the two name columns are required.
        val _columnsFavorite: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorite.put("favorite_id", TableInfo.Column("favorite_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_cid", TableInfo.Column("src_cid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_seq", TableInfo.Column("src_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_conv_type", TableInfo.Column("src_conv_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_conv_name", TableInfo.Column("src_conv_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_sender_id", TableInfo.Column("src_sender_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_sender_name", TableInfo.Column("src_sender_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("src_ts", TableInfo.Column("src_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavorite.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavorite: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorite: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavorite.add(TableInfo.Index("idx_favorite_created", false, listOf("created_at"), listOf("ASC")))
        val _infoFavorite: TableInfo = TableInfo("favorite", _columnsFavorite, _foreignKeysFavorite, _indicesFavorite)
        val _existingFavorite: TableInfo = TableInfo.read(connection, "favorite")
        if (!_infoFavorite.equals(_existingFavorite)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite(im.data.room.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorite + """
              |
              | Found:
              |""".trimMargin() + _existingFavorite)
        }
        // message_reaction columns.
        val _columnsMessageReaction: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageReaction.put("cid", TableInfo.Column("cid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Key position 2 puts msg_seq after cid in the composite key, matching PRIMARY KEY(cid,
        // msg_seq).
        _columnsMessageReaction.put("msg_seq", TableInfo.Column("msg_seq", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReaction.put("reactions", TableInfo.Column("reactions", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReaction.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageReaction: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageReaction: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessageReaction: TableInfo = TableInfo("message_reaction", _columnsMessageReaction, _foreignKeysMessageReaction, _indicesMessageReaction)
        val _existingMessageReaction: TableInfo = TableInfo.read(connection, "message_reaction")
        if (!_infoMessageReaction.equals(_existingMessageReaction)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_reaction(im.data.room.ReactionEntity).
              | Expected:
              |""".trimMargin() + _infoMessageReaction + """
              |
              | Found:
              |""".trimMargin() + _existingMessageReaction)
        }
        // message_gap columns. from_seq at position 2 completes the key (cid, from_seq), while
        // to_seq stays outside it at 0.
        val _columnsMessageGap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageGap.put("cid", TableInfo.Column("cid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageGap.put("from_seq", TableInfo.Column("from_seq", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageGap.put("to_seq", TableInfo.Column("to_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageGap.put("can_fill", TableInfo.Column("can_fill", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageGap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageGap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessageGap: TableInfo = TableInfo("message_gap", _columnsMessageGap, _foreignKeysMessageGap, _indicesMessageGap)
        val _existingMessageGap: TableInfo = TableInfo.read(connection, "message_gap")
        if (!_infoMessageGap.equals(_existingMessageGap)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_gap(im.data.room.GapEntity).
              | Expected:
              |""".trimMargin() + _infoMessageGap + """
              |
              | Found:
              |""".trimMargin() + _existingMessageGap)
        }
        // drive_transfer columns.
        val _columnsDriveTransfer: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // TEXT at key position 1, matching task_id's role as a string primary key.
        _columnsDriveTransfer.put("task_id", TableInfo.Column("task_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("direction", TableInfo.Column("direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("state", TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("local_path", TableInfo.Column("local_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("parent_id", TableInfo.Column("parent_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("on_conflict", TableInfo.Column("on_conflict", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("hold_id", TableInfo.Column("hold_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("object_key", TableInfo.Column("object_key", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("upload_id", TableInfo.Column("upload_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("parts", TableInfo.Column("parts", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("node_id", TableInfo.Column("node_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("version_id", TableInfo.Column("version_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("done_bytes", TableInfo.Column("done_bytes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("error_code", TableInfo.Column("error_code", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriveTransfer.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDriveTransfer: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDriveTransfer: MutableSet<TableInfo.Index> = mutableSetOf()
        // State-then-created_at index, under the custom name idx_drive_transfer_state.
        _indicesDriveTransfer.add(TableInfo.Index("idx_drive_transfer_state", false, listOf("state", "created_at"), listOf("ASC", "ASC")))
        val _infoDriveTransfer: TableInfo = TableInfo("drive_transfer", _columnsDriveTransfer, _foreignKeysDriveTransfer, _indicesDriveTransfer)
        val _existingDriveTransfer: TableInfo = TableInfo.read(connection, "drive_transfer")
        if (!_infoDriveTransfer.equals(_existingDriveTransfer)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |drive_transfer(im.data.room.DriveTransferEntity).
              | Expected:
              |""".trimMargin() + _infoDriveTransfer + """
              |
              | Found:
              |""".trimMargin() + _existingDriveTransfer)
        }
        // Reached only when all 18 tables matched; null means there is no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // The delegate is returned but not stored here; Room holds it and calls its methods during
    // open.
    return _openDelegate
  }

  /**
   * Lists the tables whose writes Room tracks so that observers of them can be told to re-query.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // An empty shadow-table map means no table is an FTS table whose changes must be reported
    // under another name.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // No views are declared, so no view has to be linked to the tables it reads.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Names must match the table names used in queries exactly; a table left out of this list
    // would never notify its observers of changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "message","conversation","user","department","user_department","group_info","group_member","kv","app","friend","friend_request","announcement","tenant_link","calendar_event","favorite","message_reaction","message_gap","drive_transfer")
  }

  /**
   * Removes all rows while keeping the tables, their indices and the identity row.
   */
  public override fun clearAllTables() {
    // The first argument is false, and no table declares foreign keys. room_master_table is not in
    // the list, so its identity row stays and the schema still matches afterwards.
    super.performClear(false, "message","conversation","user","department","user_department","group_info","group_member","kv","app","friend","friend_request","announcement","tenant_link","calendar_event","favorite","message_reaction","message_gap","drive_transfer")
  }

  /**
   * Tells Room which type-converter classes each DAO implementation needs, keyed by the DAO
   * interface. Each list comes from that implementation's own getRequiredConverters.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // One entry per DAO; an entry left out here would leave that DAO's converter needs unreported
    // to Room.
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OrgDao::class, OrgDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KvDao::class, KvDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppDao::class, AppDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FriendDao::class, FriendDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnnouncementDao::class, AnnouncementDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CalendarDao::class, CalendarDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReactionDao::class, ReactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GapDao::class, GapDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DriveTransferDao::class, DriveTransferDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so this database requires no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Builds no migrations and ignores the specs passed in, so this class contributes no automatic
   * migrations and any version change must be handled by other migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared OrgDao_Impl, creating it on first call through _orgDao.
   */
  public override fun org(): OrgDao = _orgDao.value

  /**
   * Returns the one ConversationDao instance held by _conversationDao.
   */
  public override fun conversations(): ConversationDao = _conversationDao.value

  /**
   * Returns the one MessageDao instance held by _messageDao; repeated calls return the same
   * object.
   */
  public override fun messages(): MessageDao = _messageDao.value

  /**
   * Returns the shared GroupDao instance.
   */
  public override fun groups(): GroupDao = _groupDao.value

  /**
   * Returns the shared KvDao instance.
   */
  public override fun kv(): KvDao = _kvDao.value

  /**
   * Returns the shared AppDao instance.
   */
  public override fun apps(): AppDao = _appDao.value

  /**
   * Returns the shared FriendDao instance.
   */
  public override fun friends(): FriendDao = _friendDao.value

  /**
   * Returns the shared AnnouncementDao instance.
   */
  public override fun announcements(): AnnouncementDao = _announcementDao.value

  /**
   * Returns the shared CalendarDao instance.
   */
  public override fun calendar(): CalendarDao = _calendarDao.value

  /**
   * Returns the shared FavoriteDao instance.
   */
  public override fun favorites(): FavoriteDao = _favoriteDao.value

  /**
   * Returns the shared ReactionDao instance.
   */
  public override fun reactions(): ReactionDao = _reactionDao.value

  /**
   * Returns the shared GapDao instance.
   */
  public override fun gaps(): GapDao = _gapDao.value

  /**
   * Returns the shared DriveTransferDao instance.
   */
  public override fun driveTransfers(): DriveTransferDao = _driveTransferDao.value
}
