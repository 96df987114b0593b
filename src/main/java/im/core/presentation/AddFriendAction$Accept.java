/*
 * Value carrying the id of one friend request; equality and hash depend only on requestId, so two
 * Accept objects with the same id are interchangeable.
 */
package im.core.presentation;

public final class AddFriendAction$Accept implements AddFriendAction
{
    public final long requestId;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof AddFriendAction$Accept)) {
            return false;
        } else {
            if (this.requestId
                != ((AddFriendAction$Accept) obj).requestId) {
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

    public AddFriendAction$Accept(long requestId)
    {
        this.requestId = requestId;
    }
}
