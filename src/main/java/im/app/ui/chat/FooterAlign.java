package im.app.ui.chat;

/** [ReactionChips] 在气泡下方铺开时的水平朝向。 */
public enum FooterAlign { START, END }
