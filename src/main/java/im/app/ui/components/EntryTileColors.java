/*
 * Four colors built once at class load by passing packed long values to ColorKt.Color; each result
 * is stored as a long.
 */
package im.app.ui.components;

import androidx.compose.ui.graphics.ColorKt;

/** 入口格单元专属底色。 */
public abstract class EntryTileColors {
    public static final long NewFriends = ColorKt.Color(4294288931L);
    public static final long Groups = ColorKt.Color(4281297860L);
    public static final long TenantLinks = ColorKt.Color(4286336475L);
    public static final long Org = ColorKt.Color(4280236639L);
}
