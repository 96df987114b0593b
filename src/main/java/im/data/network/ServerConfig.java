/*
 * Server endpoints taken from the setting im.server (a JVM system property holding a URL like
 * http://127.0.0.1:8080): the HTTP API base <im.server>/api/v1 and the WebSocket ws://host:port/ws.
 */
package im.data.network;

import java.net.URI;

/** Server configuration. */
public final class ServerConfig {
    private final String baseUrl;
    private final String wsUrl;

    public ServerConfig() {
        String server = System.getProperty("im.server", "http://127.0.0.1:8080");
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        URI uri = URI.create(server);
        this.baseUrl = server + "/api/v1";
        this.wsUrl = ("https".equals(uri.getScheme()) ? "wss" : "ws") + "://" + uri.getAuthority() + "/ws";
    }

    /** HTTP API base, e.g. http://127.0.0.1:8080/api/v1. */
    public final String apiBase() {
        return baseUrl;
    }

    /** WebSocket URL of the long connection, e.g. ws://127.0.0.1:8080/ws. */
    public final String wsUrl() {
        return wsUrl;
    }

    @Override
    public final boolean equals(Object other) {
        return this == other || (other instanceof ServerConfig
            && baseUrl.equals(((ServerConfig) other).baseUrl) && wsUrl.equals(((ServerConfig) other).wsUrl));
    }

    @Override
    public final int hashCode() {
        return baseUrl.hashCode() * 31 + wsUrl.hashCode();
    }

    @Override
    public final String toString() {
        return "ServerConfig(baseUrl=" + baseUrl + ", wsUrl=" + wsUrl + ")";
    }
}
