/*
 * Gesture phases; HoldToTalk starts in IDLE and returns there whenever a gesture ends.
 */
package im.core.presentation;

/**
 * @see HoldToTalk
 */
public enum HoldToTalk$Phase
{
    IDLE,
    RECORDING,
    CANCEL_ARMED;
    HoldToTalk$Phase() {}
}
