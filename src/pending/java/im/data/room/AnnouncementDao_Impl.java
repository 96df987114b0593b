/*
 * Keeps the Room database and builds one upsert adapter from KvDao_Impl$1 and KvDao_Impl$2
 * instances, both created with selector 1.
 */
package im.data.room;

import androidx.room.RoomDatabase;

import im.app.OtherAccounts$Apis;

public final class AnnouncementDao_Impl {
    public final RoomDatabase __db;
    public final OtherAccounts$Apis __upsertAdapterOfAnnouncementEntity;

    public AnnouncementDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfAnnouncementEntity = new OtherAccounts$Apis(new KvDao_Impl$1(1), false, new KvDao_Impl$2(1), 16);
    }
}
