/*
 * Fixed connection settings: the WebSocket URL comes from ServerConfig (the im.server setting),
 * the timeouts and backoff limits are constants of every instance.
 */
package im.core.network;

import im.data.network.ServerConfig;

public final class ConnectionConfig {
    private final String url = new ServerConfig().wsUrl();
    private final long authTimeoutMs = 10000L;
    private final long pongTimeoutMs = 10000L;
    private final long refreshBeforeExpiryMs = 300000L;
    private final long maxBackoffMs = 30000L;
    private final long probeTimeoutMs = 5000L;
    private final long stableAfterMs = 10000L;

    public final String getUrl() {
        return url;
    }

    public final long getAuthTimeoutMs() {
        return authTimeoutMs;
    }

    public final long getPongTimeoutMs() {
        return pongTimeoutMs;
    }

    public final long getRefreshBeforeExpiryMs() {
        return refreshBeforeExpiryMs;
    }

    public final long getMaxBackoffMs() {
        return maxBackoffMs;
    }

    public final long getProbeTimeoutMs() {
        return probeTimeoutMs;
    }

    public final long getStableAfterMs() {
        return stableAfterMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionConfig)) {
            return false;
        }
        // Only the URL can differ between instances; the other settings are fixed.
        return url.equals(((ConnectionConfig) obj).url);
    }

    public final int hashCode() {
        int result = url.hashCode();
        result = result * 31 + Long.hashCode(authTimeoutMs);
        result = result * 31 + Long.hashCode(pongTimeoutMs);
        result = result * 31 + Long.hashCode(refreshBeforeExpiryMs);
        result = result * 31 + Long.hashCode(maxBackoffMs);
        result = result * 31 + Long.hashCode(probeTimeoutMs);
        return result * 31 + Long.hashCode(stableAfterMs);
    }

    public final String toString() {
        return "ConnectionConfig(url=" + url + ", authTimeoutMs=" + authTimeoutMs + ", pongTimeoutMs=" + pongTimeoutMs + ", refreshBeforeExpiryMs=" + refreshBeforeExpiryMs + ", maxBackoffMs=" + maxBackoffMs + ", probeTimeoutMs=" + probeTimeoutMs + ", stableAfterMs=" + stableAfterMs + ")";
    }
}
