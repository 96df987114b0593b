/*
 * Exposes one shared instance, created eagerly when the class first loads.
 */
package im.core.presentation;

public final class HistoryPaging
{
    public static final HistoryPaging INSTANCE = new HistoryPaging();
}
