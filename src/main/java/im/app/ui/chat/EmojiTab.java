/*
 * Two constants whose ordinals are DEFAULT 0 and STICKERS 1.
 */
package im.app.ui.chat;

public enum EmojiTab {
    DEFAULT,
    STICKERS
}
