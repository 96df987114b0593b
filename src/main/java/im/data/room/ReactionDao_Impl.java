package im.data.room;

import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

public final class ReactionDao_Impl implements ReactionDao {
    public final RoomDatabase __db;
    public final EntityUpsertAdapter<ReactionEntity> __upsertAdapterOfReactionEntity;

    public ReactionDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__upsertAdapterOfReactionEntity = new EntityUpsertAdapter<>(new DaoInsertAdapter<>(17), new DaoUpdateAdapter<>(15));
    }

    @Override
    public Object get(long cid, long msgSeq, Continuation<? super ReactionEntity> $completion) {
        return DBUtil.performSuspending(__db, true, false, (Function1) GapDaoLambdaKt.GapDaoLambda(11, cid, msgSeq), $completion);
    }

    @Override
    public Object getByCid(long cid, Continuation<? super List<ReactionEntity>> $completion) {
        return DBUtil.performSuspending(__db, true, false, (Function1) new OrgDaoQueryAction(cid, 4), $completion);
    }

    @Override
    public Object upsertReactions(List<ReactionEntity> rows, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, c -> {
            __upsertAdapterOfReactionEntity.upsert(c, rows);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object clearMessageReactions(long cid, List<Long> msgSeqs, Continuation<? super Unit> $completion) {
        StringBuilder sb = new StringBuilder("DELETE FROM message_reaction WHERE cid = ? AND msg_seq IN (");
        StringUtil.appendPlaceholders(sb, msgSeqs.size());
        sb.append(")");
        return DBUtil.performSuspending(__db, false, true, c -> {
            new ExecuteLongInStatement(sb.toString(), cid, msgSeqs).invoke(c);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object deleteRange(long cid, long msgSeq, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, (Function1) GapDaoLambdaKt.GapDaoLambda(12, cid, msgSeq), $completion);
    }

    @Override
    public Object clear(long cid, Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(__db, false, true, (Function1) new OrgDaoQueryAction(cid, 5), $completion);
    }

    public static List<KClass<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
