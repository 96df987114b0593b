/*
 * Single shared outcome, built once in the static block as INSTANCE.
 */
package im.core.presentation;

/**
 * The gesture ended without sending.
 *
 * @see HoldToTalk
 */
public final class HoldToTalk$Outcome$Cancelled
    implements HoldToTalk$Outcome
{

    public static final HoldToTalk$Outcome$Cancelled INSTANCE;

    public final boolean equals(Object obj)
    {
        // Every Cancelled object equals every other, which the constant hash code relies on, so
        // comparing with INSTANCE works even for a new instance.
        if (this == obj) {
        } else if (!(obj instanceof HoldToTalk$Outcome$Cancelled)) {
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

    public HoldToTalk$Outcome$Cancelled() {}

    static
    {
        HoldToTalk$Outcome$Cancelled it =
            new HoldToTalk$Outcome$Cancelled();
        INSTANCE = it;
    }
}
