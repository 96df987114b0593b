package im.data.room

/** 通用 kv 表。 */
data class KvEntity(
    val key: String,
    val value: String,
)
