package im.data.room;

import androidx.room.RoomDatabase;

import im.app.OtherAccounts$Apis;

public final class ReactionDao_Impl {
    public final RoomDatabase __db;
    public final OtherAccounts$Apis __upsertAdapterOfReactionEntity;

    public ReactionDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfReactionEntity = new OtherAccounts$Apis(new KvDao_Impl$1(17), false, new KvDao_Impl$2(15), 16);
    }
}
