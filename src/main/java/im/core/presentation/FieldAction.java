/*
 * Three constants, NONE first, with no fields or behaviour of their own.
 */
package im.core.presentation;

/**
 * What tapping the field should do.
 */
public enum FieldAction
{
    NONE,
    DIAL,
    MAIL;
    FieldAction() {}
}
