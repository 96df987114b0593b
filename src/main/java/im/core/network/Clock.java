/*
 * Single-method interface whose now() returns the current time as a long. System is the one
 * shared instance that reads the wall clock.
 */
package im.core.network;

public interface Clock {
    Clock System = () -> java.lang.System.currentTimeMillis();

    long now();
}
