/*
 * Holds a public set of keys; end removes one and ignores keys that are absent.
 */
package im.core.presentation;

import java.util.HashSet;

public final class InFlightKeys
{
    public final HashSet keys = new HashSet<>();

    public final void end(Long key)
    {
        this.keys.remove(key);
    }
}
