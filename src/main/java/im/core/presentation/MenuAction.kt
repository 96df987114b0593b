/*
 * Names each action a message's long-press menu can trigger.
 */
package im.core.presentation

/** 消息长按菜单的动作。 */
enum class MenuAction {
    COPY, NOTES, HIDE_TEXT, DOWNLOAD, FORWARD, REPLY, SAVE, STAR, PROMOTE, REMIND, ADD_EMOJI, MULTI, REVOKE, DELETE,
    CANCEL, HIDE, MULTI_SELECT,
}
