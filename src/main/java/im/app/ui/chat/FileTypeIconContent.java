/*
 * Replays one of two composable calls from captured arguments when invoked with a ComposerImpl.
 * The constructor that was used fixes $classId. The FileIcon constructor sets 0 and leads to
 * FileTypeIcon_uFdPcIQ. The WorkStatus constructor sets 1 and leads to WorkStatusTag_6a0pyJM. Both
 * share the $icon, $size and $modifier fields, so the stored object's type must match the branch
 * that casts it.
 */
package im.app.ui.chat;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import im.app.ui.components.FileTypeIconKt;

import im.app.ui.components.StretchKt;
import im.core.model.WorkStatus;
import im.core.presentation.FileIcon;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileTypeIconContent implements Function2 {
    public final int $classId;
    public final float $size;
    /**
     * Holds either a FileIcon or a WorkStatus; any $classId other than 0 casts it to WorkStatus.
     */
    public final Object $icon;
    public final Modifier $modifier;
    public final int $$changed;

    public FileTypeIconContent(FileIcon fileIcon, float size, Modifier modifier, int changed) {
        this.$classId = 0;
        this.$icon = fileIcon;
        this.$size = size;
        this.$modifier = modifier;
        this.$$changed = changed;
    }

    /**
     * Takes modifier before size, unlike the other constructor, but both store into the same
     * fields.
     */
    public FileTypeIconContent(WorkStatus workStatus, Modifier modifier, float size, int changed) {
        this.$classId = 1;
        this.$icon = workStatus;
        this.$modifier = modifier;
        this.$size = size;
        this.$$changed = changed;
    }

    /**
     * The second argument is ignored; the flags come from the captured $$changed with its lowest
     * bit set, passed through updateChangedFlags.
     */
    @Override
    public final Object invoke(Object composer, Object changed) {
        int classId = this.$classId;
        ComposerImpl composerImpl = (ComposerImpl) composer;
        switch (classId) {
            case 0: {
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                FileTypeIconKt.FileTypeIcon_uFdPcIQ((FileIcon) this.$icon, this.$size, this.$modifier, composerImpl, flags, 0);
                return Unit.INSTANCE;
            }
            default: {
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                StretchKt.WorkStatusTag_6a0pyJM((WorkStatus) this.$icon, this.$modifier, this.$size, composerImpl, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
