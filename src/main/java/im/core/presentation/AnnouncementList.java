/*
 * Holds one shared regex that matches any run of one or more whitespace characters.
 */
package im.core.presentation;

import kotlin.text.Regex;

public abstract class AnnouncementList
{
    public static final Regex blanks = new Regex("\\s+");
}
