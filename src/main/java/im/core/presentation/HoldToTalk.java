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

    public Phase phase;

    public HoldToTalk(float cancelDistancePx)
    {
        this.cancelDistancePx = cancelDistancePx;
        this.phase = Phase.IDLE;
    }

    /**
     * The hint shown while holding; counts down the seconds left once 10 s
     * or less of the 60 s limit remain.
     */
    public final String hint(long now)
    {
        if (this.phase == Phase.CANCEL_ARMED) {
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

    public final Outcome release(long now)
    {
        Phase was = this.phase;
        this.phase = Phase.IDLE;
        long held = (now - this.startAt);
        if (was != Phase.RECORDING) {
            return Outcome.Cancelled.INSTANCE;
        } else if (held < 1000) {
            return Outcome.TooShort.INSTANCE;
        }

        // 防止超出 时限 仍 录制
        return new Outcome.Send(Math.min(held, 60000));
    }

    /**
     * Ends the gesture once the 60 s limit is reached.
     *
     * @return null while the gesture is idle or still within the limit
     */
    public final Outcome tick(long now)
    {
        Phase was = this.phase;
        if (Phase.IDLE == was) {
            return null;
        } else if ((now - this.startAt) < 60000) {
            return null;
        } else {
            this.phase = Phase.IDLE;
            if (was == Phase.CANCEL_ARMED) {
                return Outcome.Cancelled.INSTANCE;
            }
            return new Outcome.Send(60000);
        }
    }

    /*
     * Gesture phases; HoldToTalk starts in IDLE and returns there whenever a gesture ends.
     */
    /**
     * @see HoldToTalk
     */
    public enum Phase
    {
        IDLE,
        RECORDING,
        CANCEL_ARMED;
        Phase() {}
    }

    /**
     * What one gesture resolved to.
     *
     * @see HoldToTalk
     */
    public interface Outcome
    {

        /*
         * Outcome carrying the recorded duration in milliseconds; equality and hash use only that value.
         */
        /**
         * @see HoldToTalk
         */
        public final class Send
            implements Outcome
        {

            /**
             * When produced by HoldToTalk, this is between 1 000 and 60 000, because release rejects
             * shorter holds and caps longer ones and tick sends exactly 60 000.
             */
            public final long durationMs;

            public final boolean equals(Object obj)
            {
                if (this == obj) {
                } else if (!(obj instanceof Outcome.Send)) {
                    return false;
                } else {
                    if (this.durationMs
                        != ((Outcome.Send) obj).durationMs) {
                        return false;
                    }
                }
                return true;
            }

            public final int hashCode()
            {
                return Long.hashCode(this.durationMs);
            }

            public final String toString()
            {
                return "Send(durationMs=" + this.durationMs + ")";
            }

            public Send(long durationMs)
            {
                this.durationMs = durationMs;
            }
        }

        /*
         * Singleton outcome exposed as INSTANCE; HoldToTalk.release returns it when a recording is lifted
         * before 1 000 ms.
         */
        /**
         * Released before the minimum hold time.
         *
         * @see HoldToTalk
         */
        public final class TooShort
            implements Outcome
        {

            public static final Outcome.TooShort INSTANCE;

            public final boolean equals(Object obj)
            {
                // Equality depends only on the type, so it agrees with the fixed hash and any TooShort
                // object matches INSTANCE.
                if (this == obj) {
                } else if (!(obj instanceof Outcome.TooShort)) {
                    return false;
                }
                return true;
            }

            public final int hashCode()
            {
                return 1898050973;
            }

            public final String toString()
            {
                return "TooShort";
            }

            public TooShort() {}

            static
            {
                Outcome.TooShort it =
                    new Outcome.TooShort();
                INSTANCE = it;
            }
        }

        /*
         * Single shared outcome, built once in the static block as INSTANCE.
         */
        /**
         * The gesture ended without sending.
         *
         * @see HoldToTalk
         */
        public final class Cancelled
            implements Outcome
        {

            public static final Outcome.Cancelled INSTANCE;

            public final boolean equals(Object obj)
            {
                // Every Cancelled object equals every other, which the constant hash code relies on, so
                // comparing with INSTANCE works even for a new instance.
                if (this == obj) {
                } else if (!(obj instanceof Outcome.Cancelled)) {
                    return false;
                }
                return true;
            }

            public final int hashCode()
            {
                return 310148572;
            }

            public final String toString()
            {
                return "Cancelled";
            }

            public Cancelled() {}

            static
            {
                Outcome.Cancelled it =
                    new Outcome.Cancelled();
                INSTANCE = it;
            }
        }
    }
}
