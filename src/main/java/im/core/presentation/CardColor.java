/*
 * Six constants with no fields; their ordinals follow this declaration order.
 */
package im.core.presentation;

/**
 * A message card's colour role.
 */
public enum CardColor
{
    DEFAULT,
    PENDING,
    PROCESSING,
    SUCCESS,
    ERROR,
    INFO;
    CardColor() {}
}
