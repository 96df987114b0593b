/*
 * Nine payload kinds with UNSUPPORTED last; ordinals follow declaration order.
 */
package im.core.presentation;

/**
 * Which payload a favorite carries.
 */
public enum FavoriteKind
{
    TEXT,
    IMAGE,
    VIDEO,
    FILE,
    AUDIO,
    LOCATION,
    CARD,
    CHAT_RECORD,
    UNSUPPORTED;
    FavoriteKind() {}
}
