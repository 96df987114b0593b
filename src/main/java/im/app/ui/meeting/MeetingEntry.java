/*
 * Immutable bundle of the five meeting-entry callbacks (join by id, join by event, attempt, camera
 * and busy), passed around as one object.
 */
package im.app.ui.meeting;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** 会议入口的操作集合：按 id 加入、按事件加入、尝试、摄像头、忙标志。 */
public final class MeetingEntry {
    public final Function1<Long, Unit> joinById;

    public final Function1<Long, Unit> joinByEvent;

    public final Function2<Long, Function2<Boolean, Continuation<? super Unit>, Object>, Unit> attempt;

    /** Asks for the camera when needed, then runs the given step. */
    public final Function1<Function0<?>, Unit> withCamera;

    public final Function0<Boolean> busy;

    /**
     * The constructor stores the callbacks unchanged.
     */
    public MeetingEntry(Function1<Long, Unit> joinById, Function1<Long, Unit> joinByEvent, Function2<Long, Function2<Boolean, Continuation<? super Unit>, Object>, Unit> attempt, Function1<Function0<?>, Unit> withCamera, Function0<Boolean> busy) {
        this.joinById = joinById;
        this.joinByEvent = joinByEvent;
        this.attempt = attempt;
        this.withCamera = withCamera;
        this.busy = busy;
    }
}
