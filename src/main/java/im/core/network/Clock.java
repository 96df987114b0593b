/*
 * Single-method interface whose now() returns the current time as a long.
 */
package im.core.network;

public interface Clock {
    long now();
}
