/*
 * Fixed connection settings with no fields, so equals, hashCode and toString report the same
 * constant values for every instance.
 */
package im.core.network;

import androidx.compose.animation.Scale$$ExternalSyntheticOutline0;

public final class ConnectionConfig {
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionConfig)) {
            return false;
        }
        // All settings are fixed, so any two instances are equal.
        return true;
    }

    public final int hashCode() {
        // Every input is a literal, so all instances share one hash, as equals requires when it
        // treats any two ConnectionConfig objects as equal.
        return Long.hashCode(10000L) + Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(-1795758682, 31, 10000L), 31, 10000L), 31, 300000L), 31, 30000L), 31, 5000L);
    }

    public final String toString() {
        return "ConnectionConfig(url=wss://messaging.example/ws, authTimeoutMs=10000, pongTimeoutMs=10000, refreshBeforeExpiryMs=300000, maxBackoffMs=30000, probeTimeoutMs=5000, stableAfterMs=10000)";
    }
}
