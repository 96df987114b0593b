/*
 * Keeps the Room database and builds one upsert adapter from KvDao_Impl$1 and KvDao_Impl$2
 * instances, both with selector 6.
 */
package im.data.room;

import androidx.room.RoomDatabase;

import im.app.OtherAccounts$Apis;

public final class FavoriteDao_Impl {
    public final RoomDatabase __db;
    public final OtherAccounts$Apis __upsertAdapterOfFavoriteEntity;

    public FavoriteDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfFavoriteEntity = new OtherAccounts$Apis(new KvDao_Impl$1(6), false, new KvDao_Impl$2(6), 16);
    }
}
