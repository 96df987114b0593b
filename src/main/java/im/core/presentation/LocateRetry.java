/*
 * Holds one mutable pending flag, which is false until something sets it.
 */
package im.core.presentation;

public final class LocateRetry
{
    public boolean pending;
}
