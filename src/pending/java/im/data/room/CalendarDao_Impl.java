/*
 * Keeps the Room database and builds one upsert adapter from KvDao_Impl$1 and KvDao_Impl$2
 * instances, both created with selector 3.
 */
package im.data.room;

import androidx.room.RoomDatabase;

import im.app.OtherAccounts$Apis;

public final class CalendarDao_Impl {
    public final RoomDatabase __db;
    public final OtherAccounts$Apis __upsertAdapterOfCalendarEventEntity;

    public CalendarDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfCalendarEventEntity = new OtherAccounts$Apis(new KvDao_Impl$1(3), false, new KvDao_Impl$2(3), 16);
    }
}
