/*
 * Three bubble states, whose ordinal values follow the declaration order shown.
 */
package im.core.presentation;

public enum BubbleState
{
    NORMAL,
    SENDING,
    FAILED;
    BubbleState() {}
}
