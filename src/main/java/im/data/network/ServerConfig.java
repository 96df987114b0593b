/*
 * Stateless configuration: every instance equals every other, the hash is a fixed constant and
 * toString reports fixed base and websocket endpoints.
 */
package im.data.network;

/** Server configuration. */
public final class ServerConfig {
    @Override
    public final boolean equals(Object other) {
        return this == other || other instanceof ServerConfig;
    }

    @Override
    public final int hashCode() {
        return -704428360;
    }

    @Override
    public final String toString() {
        return "ServerConfig(baseUrl=https://im.example/api/v1, wsUrl=wss://im.example/ws)";
    }
}
