/*
 * Keeps the Room database and builds one upsert adapter from DaoInsertAdapter and DaoUpdateAdapter
 * instances, both created with selector 1.
 */
package im.data.room;

import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

public final class AnnouncementDao_Impl implements AnnouncementDao {
    public final RoomDatabase __db;
    public final EntityUpsertAdapter<AnnouncementEntity> __upsertAdapterOfAnnouncementEntity;

    public AnnouncementDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfAnnouncementEntity = new EntityUpsertAdapter<>(new DaoInsertAdapter<>(1), new DaoUpdateAdapter<>(1));
    }

    @Override
    public Object all(Continuation<? super List<AnnouncementEntity>> $completion) {
        return DBUtil.performSuspending(__db, true, false, (Function1) new AppDaoImplLambda1(1), $completion);
    }

    @Override
    public Object get(long id, Continuation<? super AnnouncementEntity> $completion) {
        return DBUtil.performSuspending(__db, true, false,
                c -> EntityRows.one(c, "SELECT * FROM announcement WHERE announcement_id = ?", id, EntityRows::announcement), $completion);
    }

    @Override
    public Object upsertRows(List<AnnouncementEntity> rows, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, c -> {
            __upsertAdapterOfAnnouncementEntity.upsert(c, rows);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object clearRows(Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, c -> {
            EntityRows.exec(c, "DELETE FROM announcement");
            return Unit.INSTANCE;
        }, $completion);
    }

    public static List<KClass<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
