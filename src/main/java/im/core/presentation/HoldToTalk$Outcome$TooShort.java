/*
 * Singleton outcome exposed as INSTANCE; HoldToTalk.release returns it when a recording is lifted
 * before 1 000 ms.
 */
package im.core.presentation;

/**
 * Released before the minimum hold time.
 *
 * @see HoldToTalk
 */
public final class HoldToTalk$Outcome$TooShort
    implements HoldToTalk$Outcome
{

    public static final HoldToTalk$Outcome$TooShort INSTANCE;

    public final boolean equals(Object obj)
    {
        // Equality depends only on the type, so it agrees with the fixed hash and any TooShort
        // object matches INSTANCE.
        if (this == obj) {
        } else if (!(obj instanceof HoldToTalk$Outcome$TooShort)) {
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

    public HoldToTalk$Outcome$TooShort() {}

    static
    {
        HoldToTalk$Outcome$TooShort it =
            new HoldToTalk$Outcome$TooShort();
        INSTANCE = it;
    }
}
