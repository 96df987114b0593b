/*
 * Names the tables that a transaction can mark as dirty.
 */
package im.data.room

enum class `RoomImDatabase$Table` {
    MESSAGE,
    CONVERSATION,
    ORG,
    GROUP,
    APP,
    FRIEND,
    ANNOUNCEMENT,
    CALENDAR,
    FAVORITE,
    REACTION,
    GAP,
    DRIVE,
    KV,
}
