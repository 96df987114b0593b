/*
 * Tracks one hold-to-record gesture across IDLE, RECORDING and CANCEL_ARMED, timing it as now
 * minus startAt against a 60 000 ms limit. release ends the gesture when the finger lifts, and
 * tick ends it at the limit. Both reset phase to IDLE, so only the first of them to run can return
 * Send.
 */
package im.core.presentation;

public final class HoldToTalk
{

    /**
     * Public and mutable; it must hold the press time in the same clock as the now arguments.
     */
    public long startAt;

    public final float cancelDistancePx;

    public HoldToTalk$Phase phase;

    public HoldToTalk(float cancelDistancePx)
    {
        this.cancelDistancePx = cancelDistancePx;
        this.phase = HoldToTalk$Phase.IDLE;
    }

    /**
     * The hint shown while holding; counts down the seconds left once 10 s
     * or less of the 60 s limit remain.
     */
    public final String hint(long now)
    {
        if (this.phase == HoldToTalk$Phase.CANCEL_ARMED) {
            return "\u677e\u5f00\u624b\u6307\uff0c\u53d6\u6d88\u53d1\u9001";
        }
        // Countdown example: 52 300 ms held leaves 7 700 ms, shown as 8 seconds; past the limit,
        // left goes negative and Math.max holds the shown value at 1.
        long left = 60000L - (now - this.startAt);
        if (left <= 10000L) {
            return "\u8fd8\u53ef\u4ee5\u8bf4 "
                   + Math.max(1, (int) Math.ceil(left / 1000.0))
                   + " \u79d2";
        }
        return "\u624b\u6307\u4e0a\u6ed1\uff0c\u53d6\u6d88\u53d1\u9001";
    }

    public final HoldToTalk$Outcome release(long now)
    {
        HoldToTalk$Phase was = this.phase;
        this.phase = HoldToTalk$Phase.IDLE;
        long held = (now - this.startAt);
        if (was != HoldToTalk$Phase.RECORDING) {
            return HoldToTalk$Outcome$Cancelled.INSTANCE;
        } else if (held < 1000) {
            return HoldToTalk$Outcome$TooShort.INSTANCE;
        }

        // 防止超出 时限 仍 录制
        return new HoldToTalk$Outcome$Send(Math.min(held, 60000));
    }

    /**
     * Ends the gesture once the 60 s limit is reached.
     *
     * @return null while the gesture is idle or still within the limit
     */
    public final HoldToTalk$Outcome tick(long now)
    {
        HoldToTalk$Phase was = this.phase;
        if (HoldToTalk$Phase.IDLE == was) {
            return null;
        } else if ((now - this.startAt) < 60000) {
            return null;
        } else {
            this.phase = HoldToTalk$Phase.IDLE;
            if (was == HoldToTalk$Phase.CANCEL_ARMED) {
                return HoldToTalk$Outcome$Cancelled.INSTANCE;
            }
            return new HoldToTalk$Outcome$Send(60000);
        }
    }
}
