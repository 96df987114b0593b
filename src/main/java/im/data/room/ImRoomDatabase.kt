/*
 * Declares the Room database's DAO accessors and the ordered chain of schema upgrade steps. Each
 * of the two migration classes holds many steps. The third constructor argument picks which SQL
 * block of that class a version pair runs, so the selector numbers follow no version order. When
 * the array is handed to Room's builder, Room runs the steps in sequence from a file's stored
 * version up to the newest. Each step's SQL therefore assumes the tables that the step before it
 * left behind.
 */
package im.data.room

import androidx.room.RoomDatabase
import androidx.room.migration.Migration

abstract class ImRoomDatabase : RoomDatabase() {
    abstract fun conversations(): ConversationDao
    abstract fun messages(): MessageDao
    abstract fun gaps(): GapDao
    abstract fun kv(): KvDao
    abstract fun friends(): FriendDao
    abstract fun org(): OrgDao
    abstract fun groups(): GroupDao
    abstract fun announcements(): AnnouncementDao
    abstract fun apps(): AppDao
    abstract fun calendar(): CalendarDao
    abstract fun favorites(): FavoriteDao
    abstract fun driveTransfers(): DriveTransferDao
    abstract fun reactions(): ReactionDao

    /**
     * Each entry's start version equals the previous entry's end version; a gap or a mismatched
     * pair leaves older files with no upgrade path. For example, 2→3 runs block 21 of
     * RoomMigration1To2 and 10→11 runs block 1.
     */
    companion object {
        // Every schema step from version 1 up to 34, in order.
        @JvmField
        val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            RoomMigration1To2(1, 2, 0),
            RoomMigration1To2(2, 3, 21),
            RoomMigration1To2(3, 4, 26),
            RoomMigration1To2(4, 5, 27),
            RoomMigration1To2(5, 6, 28),
            RoomMigration1To2(6, 7, 29),
            RoomMigration7To8(7, 8, 0),
            RoomMigration7To8(8, 9, 1),
            RoomMigration7To8(9, 10, 2),
            RoomMigration1To2(10, 11, 1),
            RoomMigration1To2(11, 12, 2),
            RoomMigration1To2(12, 13, 3),
            RoomMigration1To2(13, 14, 4),
            RoomMigration1To2(14, 15, 5),
            RoomMigration1To2(15, 16, 6),
            RoomMigration1To2(16, 17, 7),
            RoomMigration1To2(17, 18, 8),
            RoomMigration1To2(18, 19, 9),
            RoomMigration1To2(19, 20, 10),
            RoomMigration1To2(20, 21, 11),
            RoomMigration1To2(21, 22, 12),
            RoomMigration1To2(22, 23, 13),
            RoomMigration1To2(23, 24, 14),
            RoomMigration1To2(24, 25, 15),
            RoomMigration1To2(25, 26, 16),
            RoomMigration1To2(26, 27, 17),
            RoomMigration1To2(27, 28, 18),
            RoomMigration1To2(28, 29, 19),
            RoomMigration1To2(29, 30, 20),
            RoomMigration1To2(30, 31, 22),
            RoomMigration1To2(31, 32, 23),
            RoomMigration1To2(32, 33, 24),
            RoomMigration1To2(33, 34, 25),
        )
    }
}
