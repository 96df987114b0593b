/*
 * Exposes the entries list of Appearance$Mode, in that enum's declaration order.
 */
package im.core.presentation;

import kotlin.enums.EnumEntriesList;

public abstract class Appearance
{
    public static final EnumEntriesList MODES = Appearance$Mode.$ENTRIES;
}
