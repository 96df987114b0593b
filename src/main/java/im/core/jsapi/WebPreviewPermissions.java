/*
 * Remembers, per page origin, what the user decided for each permission kind a web preview asked
 * for, so the same origin is not asked twice in one session.
 */
package im.core.jsapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class WebPreviewPermissions {
    /*
     * Enumerates three permission kinds, LOCATION, CAMERA and MICROPHONE, in declaration order.
     */
    public enum Kind {
        LOCATION,
        CAMERA,
        MICROPHONE
    }

    private final Map<String, Map<Kind, Boolean>> decisions = new HashMap<>();

    /**
     * The remembered answer for all of kinds: false when any was denied, true when all were
     * granted, null when some kind was never decided.
     */
    public synchronized Boolean decide(String origin, Set<Kind> kinds) {
        Map<Kind, Boolean> known = decisions.get(origin);
        if (known == null) {
            return null;
        }
        boolean all = true;
        for (Kind kind : kinds) {
            Boolean granted = known.get(kind);
            if (Boolean.FALSE.equals(granted)) {
                return false;
            }
            if (granted == null) {
                all = false;
            }
        }
        return all ? Boolean.TRUE : null;
    }

    /** Remembers the answer for every kind of one request. */
    public synchronized void record(String origin, Set<Kind> kinds, boolean granted) {
        Map<Kind, Boolean> known = decisions.computeIfAbsent(origin, o -> new HashMap<>());
        for (Kind kind : kinds) {
            known.put(kind, granted);
        }
    }
}
