/*
 * Six plain decision constants with RUN first; ordinals follow declaration order.
 */
package im.core.presentation;

public enum LocalBackupPolicy$Decision {
    RUN, NOT_DUE, BUSY, BACKGROUND, MIGRATING, LOW_SPACE;
    LocalBackupPolicy$Decision() {}
}
