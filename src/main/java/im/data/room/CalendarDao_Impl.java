/*
 * Keeps the Room database and builds one upsert adapter from DaoInsertAdapter and DaoUpdateAdapter
 * instances, both created with selector 3.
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

public final class CalendarDao_Impl implements CalendarDao {
    public final RoomDatabase __db;
    public final EntityUpsertAdapter<CalendarEventEntity> __upsertAdapterOfCalendarEventEntity;

    public CalendarDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfCalendarEventEntity = new EntityUpsertAdapter<>(new DaoInsertAdapter<>(3), new DaoUpdateAdapter<>(3));
    }

    @Override
    public Object all(Continuation<? super List<CalendarEventEntity>> $completion) {
        return DBUtil.performSuspending(__db, true, false, (Function1) new AppDaoImplLambda1(4), $completion);
    }

    @Override
    public Object get(long id, Continuation<? super CalendarEventEntity> $completion) {
        return DBUtil.performSuspending(__db, true, false,
                c -> EntityRows.one(c, "SELECT * FROM calendar_event WHERE event_id = ?", id, EntityRows::calendar), $completion);
    }

    @Override
    public Object upsertRows(List<CalendarEventEntity> rows, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, c -> {
            __upsertAdapterOfCalendarEventEntity.upsert(c, rows);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object clearAll(Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, (Function1) new AppDaoImplLambda1(3), $completion);
    }

    public static List<KClass<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
