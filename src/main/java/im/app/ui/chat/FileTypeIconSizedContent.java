/*
 * Replays a FileTypeIcon_942rkJo call for a name and extension, with the captured size and
 * modifier, when invoked with a ComposerImpl. Unlike the two-variant holders, it also carries a
 * defaults mask and forwards it unchanged as the last argument.
 */
package im.app.ui.chat;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import im.app.ui.components.FileTypeIconKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileTypeIconSizedContent implements Function2 {
    public final String $extension;
    public final String $name;
    public final float $size;
    public final Modifier $modifier;
    public final int $$changed;
    public final int $$default;

    /**
     * Takes name before extension, matching the call order in invoke, although the fields are
     * declared with extension first.
     */
    public FileTypeIconSizedContent(String name, String extension, float size, Modifier modifier, int changed, int defaults) {
        this.$name = name;
        this.$extension = extension;
        this.$size = size;
        this.$modifier = modifier;
        this.$$changed = changed;
        this.$$default = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        // The invoke argument named changed is unused; the flags come from the captured mask with
        // bit 1 ORed in.
        int flags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
        Modifier modifier = this.$modifier;
        int defaults = this.$$default;
        FileTypeIconKt.FileTypeIcon_942rkJo(this.$name, this.$extension, this.$size, modifier, composerImpl, flags, defaults);
        return Unit.INSTANCE;
    }
}
