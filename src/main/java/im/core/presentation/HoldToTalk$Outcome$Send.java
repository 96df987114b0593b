/*
 * Outcome carrying the recorded duration in milliseconds; equality and hash use only that value.
 */
package im.core.presentation;

/**
 * @see HoldToTalk
 */
public final class HoldToTalk$Outcome$Send
    implements HoldToTalk$Outcome
{

    /**
     * When produced by HoldToTalk, this is between 1 000 and 60 000, because release rejects
     * shorter holds and caps longer ones and tick sends exactly 60 000.
     */
    public final long durationMs;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof HoldToTalk$Outcome$Send)) {
            return false;
        } else {
            if (this.durationMs
                != ((HoldToTalk$Outcome$Send) obj).durationMs) {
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

    public HoldToTalk$Outcome$Send(long durationMs)
    {
        this.durationMs = durationMs;
    }
}
