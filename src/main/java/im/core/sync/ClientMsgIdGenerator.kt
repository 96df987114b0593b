/*
 * Makes random client message IDs and also serves as the SQLCipher database corruption handler.
 */
package im.core.sync

import android.database.sqlite.SQLiteException
import im.data.room.LocalDbCipher
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.util.UUID

/** 客户端消息 ID（随机 UUID）生成器，同时作为数据库损坏回调。 */
class ClientMsgIdGenerator : DatabaseErrorHandler {
    /** 生成新的随机 UUID 字符串。 */
    fun next(): String = UUID.randomUUID().toString()

    /**
     * Nothing is done to the corrupt database itself.
     */
    override fun onCorruption(dbObj: SQLiteDatabase, exception: SQLiteException) {
        // 仅确保 LocalDbCipher 已初始化。
        LocalDbCipher
    }
}
