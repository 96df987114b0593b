/*
 * Memberless action exposed through a single INSTANCE, created in the static block when the class
 * loads.
 */
package im.core.presentation;

public final class AddFriendAction$Sent implements AddFriendAction
{

    public static final AddFriendAction$Sent INSTANCE;

    public final boolean equals(Object obj)
    {
        // Equality checks only the type, which keeps it consistent with the constant hash code for
        // every instance.
        if (this == obj) {
        } else if (!(obj instanceof AddFriendAction$Sent)) {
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

    public AddFriendAction$Sent() {}

    static
    {
        AddFriendAction$Sent it = new AddFriendAction$Sent();
        INSTANCE = it;
    }
}
