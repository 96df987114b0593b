/*
 * Holds a raw set that keeps insertion order and ignores duplicate adds.
 */
package im.app;

import java.util.LinkedHashSet;

public final class ViewModelStoreRegistry {
    public final LinkedHashSet stores = new LinkedHashSet();
}
