/*
 * Keeps the Room database and builds one upsert adapter from KvDao_Impl$1 and KvDao_Impl$2
 * instances, both created with selector 4.
 */
package im.data.room;

import androidx.room.RoomDatabase;

import im.app.OtherAccounts$Apis;

public final class ConversationDao_Impl {
    public final RoomDatabase __db;
    public final OtherAccounts$Apis __upsertAdapterOfConversationEntity;

    public ConversationDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfConversationEntity = new OtherAccounts$Apis(new KvDao_Impl$1(4), false, new KvDao_Impl$2(4), 16);
    }
}
