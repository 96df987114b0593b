/*
 * Immutable snapshot of one call: its id and whether it is outgoing and accepted, compared and
 * hashed over all three.
 */
package im.core.presentation;

public final class LocalCall
{

    public final long callId;

    public final boolean outgoing;

    public final boolean accepted;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof LocalCall)) {
            return false;
        } else {
            LocalCall that = (LocalCall) obj;
            if (this.callId != that.callId) {
                return false;
            } else if (this.outgoing != that.outgoing) {
                return false;
            } else if (this.accepted != that.accepted) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Hash is (callId hash × 31 + outgoing) × 31 + accepted, each flag adding 1231 for true or
        // 1237 for false; callId 1, outgoing true and accepted false give (31 + 1231) × 31 + 1237
        // = 40359.
        return Boolean.hashCode(this.accepted)
               + ((Boolean.hashCode(this.outgoing)
                   + (Long.hashCode(this.callId) * 31))
                  * 31);
    }

    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        return builder.append("LocalCall(callId=")
            .append(this.callId)
            .append(", outgoing=")
            .append(this.outgoing)
            .append(", accepted=")
            .append(this.accepted)
            .append(")")
            .toString();
    }

    /**
     * Flags are stored as given and never change, so a changed accepted state needs a new
     * LocalCall.
     */
    public LocalCall(long callId, boolean outgoing, boolean accepted)
    {
        this.callId = callId;
        this.outgoing = outgoing;
        this.accepted = accepted;
    }
}
