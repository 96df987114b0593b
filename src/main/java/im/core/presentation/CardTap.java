/*
 * Five tap behaviours as plain constants; reordering them changes their ordinals.
 */
package im.core.presentation;

/**
 * What tapping a card does.
 */
public enum CardTap
{
    URL,
    APP,
    CALLBACK,
    NATIVE,
    DISABLED;
    CardTap() {}
}
