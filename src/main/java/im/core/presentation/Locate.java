/*
 * Four plain result constants, FOUND first, with no fields.
 */
package im.core.presentation;

public enum Locate
{
    FOUND, GONE, NETWORK, NOT_HERE;
    Locate() {}
}
