/*
 * Keeps the Room database and builds one upsert adapter from DaoInsertAdapter and DaoUpdateAdapter
 * instances, both created with selector 6.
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

public final class FavoriteDao_Impl implements FavoriteDao {
    public final RoomDatabase __db;
    public final EntityUpsertAdapter<FavoriteEntity> __upsertAdapterOfFavoriteEntity;

    public FavoriteDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfFavoriteEntity = new EntityUpsertAdapter<>(new DaoInsertAdapter<>(6), new DaoUpdateAdapter<>(6));
    }

    @Override
    public Object all(Continuation<? super List<FavoriteEntity>> $completion) {
        return DBUtil.performSuspending(__db, true, false, (Function1) new AppDaoImplLambda1(8), $completion);
    }

    @Override
    public Object get(long id, Continuation<? super FavoriteEntity> $completion) {
        return DBUtil.performSuspending(__db, true, false,
                c -> EntityRows.one(c, "SELECT * FROM favorite WHERE favorite_id = ?", id, EntityRows::favorite), $completion);
    }

    @Override
    public Object insertAll(List<FavoriteEntity> rows, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, c -> {
            __upsertAdapterOfFavoriteEntity.upsert(c, rows);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object clearAll(Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, (Function1) new AppDaoImplLambda1(7), $completion);
    }

    public static List<KClass<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
