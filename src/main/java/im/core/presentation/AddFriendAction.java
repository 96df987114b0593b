/*
 * Empty marker interface grouping the Accept, Request and Sent action values.
 */
package im.core.presentation;

public interface AddFriendAction
{

    /*
     * Memberless action shared through INSTANCE, which the static block builds once when the class
     * loads.
     */
    public final class Request implements AddFriendAction
    {

        public static final Request INSTANCE;

        public final boolean equals(Object obj)
        {
            // Any Request object equals any other, which matches the fixed hash below, so a separately
            // constructed one still compares equal to INSTANCE.
            if (this == obj) {
            } else if (!(obj instanceof Request)) {
                return false;
            }
            return true;
        }

        public final int hashCode()
        {
            return -1040074521;
        }

        public final String toString()
        {
            return "Request";
        }

        public Request() {}

        static
        {
            Request it = new Request();
            INSTANCE = it;
        }
    }

    /*
     * Memberless action exposed through a single INSTANCE, created in the static block when the class
     * loads.
     */
    public final class Sent implements AddFriendAction
    {

        public static final Sent INSTANCE;

        public final boolean equals(Object obj)
        {
            // Equality checks only the type, which keeps it consistent with the constant hash code for
            // every instance.
            if (this == obj) {
            } else if (!(obj instanceof Sent)) {
                return false;
            }
            return true;
        }

        public final int hashCode()
        {
            return 933783616;
        }

        public final String toString()
        {
            return "Sent";
        }

        public Sent() {}

        static
        {
            Sent it = new Sent();
            INSTANCE = it;
        }
    }

    /*
     * Value carrying the id of one friend request; equality and hash depend only on requestId, so two
     * Accept objects with the same id are interchangeable.
     */
    public final class Accept implements AddFriendAction
    {
        public final long requestId;

        public final boolean equals(Object obj)
        {
            if (this == obj) {
            } else if (!(obj instanceof Accept)) {
                return false;
            } else {
                if (this.requestId
                    != ((Accept) obj).requestId) {
                    return false;
                }
            }
            return true;
        }

        public final int hashCode()
        {
            // Long.hashCode folds the high and low halves of the long, so an id of 5 hashes to 5.
            return Long.hashCode(this.requestId);
        }

        public final String toString()
        {
            return "Accept(requestId=" + this.requestId + ")";
        }

        public Accept(long requestId)
        {
            this.requestId = requestId;
        }
    }
}
