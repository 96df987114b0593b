/*
 * Holds the decision of whether a local backup runs now.
 */
package im.core.presentation;

public final class LocalBackupPolicy
{
    /*
     * Six plain decision constants with RUN first; ordinals follow declaration order.
     */
    public enum Decision {
        RUN, NOT_DUE, BUSY, BACKGROUND, MIGRATING, LOW_SPACE;
        Decision() {}
    }

    private LocalBackupPolicy() {}
}
