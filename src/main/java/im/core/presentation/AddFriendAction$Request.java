/*
 * Memberless action shared through INSTANCE, which the static block builds once when the class
 * loads.
 */
package im.core.presentation;

public final class AddFriendAction$Request implements AddFriendAction
{

    public static final AddFriendAction$Request INSTANCE;

    public final boolean equals(Object obj)
    {
        // Any Request object equals any other, which matches the fixed hash below, so a separately
        // constructed one still compares equal to INSTANCE.
        if (this == obj) {
        } else if (!(obj instanceof AddFriendAction$Request)) {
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

    public AddFriendAction$Request() {}

    static
    {
        AddFriendAction$Request it = new AddFriendAction$Request();
        INSTANCE = it;
    }
}
