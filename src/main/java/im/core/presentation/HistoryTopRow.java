/*
 * Four plain constants with NONE first; ordinals follow declaration order.
 */
package im.core.presentation;

/**
 * What the top of the list shows besides the messages.
 */
public enum HistoryTopRow
{
    NONE, LOADING, FAILED, RETAINED;
    HistoryTopRow() {}
}
