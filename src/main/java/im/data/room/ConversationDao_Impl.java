/*
 * Keeps the Room database and builds one upsert adapter from DaoInsertAdapter and DaoUpdateAdapter
 * instances, both created with selector 4.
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

public final class ConversationDao_Impl implements ConversationDao {
    public final RoomDatabase __db;
    public final EntityUpsertAdapter<ConversationEntity> __upsertAdapterOfConversationEntity;

    public ConversationDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfConversationEntity = new EntityUpsertAdapter<>(new DaoInsertAdapter<>(4), new DaoUpdateAdapter<>(4));
    }

    @Override
    public Object all(Continuation<? super List<ConversationEntity>> $completion) {
        return DBUtil.performSuspending(__db, true, false, (Function1) new AppDaoImplLambda1(5), $completion);
    }

    @Override
    public Object get(long cid, Continuation<? super ConversationEntity> $completion) {
        return DBUtil.performSuspending(__db, true, false,
                c -> EntityRows.one(c, "SELECT * FROM conversation WHERE cid = ?", cid, EntityRows::conversation), $completion);
    }

    @Override
    public Object upsert(ConversationEntity entity, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, c -> {
            __upsertAdapterOfConversationEntity.upsert(c, entity);
            return Unit.INSTANCE;
        }, $completion);
    }

    public static List<KClass<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
