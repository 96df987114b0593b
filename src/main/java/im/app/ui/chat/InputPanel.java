package im.app.ui.chat;

/** Which popup panel is currently shown. */
public enum InputPanel { NONE, EMOJI, MORE }
