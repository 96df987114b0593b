/*
 * Supplies two fixed composable bodies chosen by $classId: SEARCH_ICON (0) draws a search icon
 * tinted from the theme, and NOOP (1) draws nothing. Both skip to the group end when the low two
 * bits of the changed argument equal 2 and the composer reports that it may skip.
 */
package im.app.ui.components;

import androidx.compose.runtime.ComposerImpl;

import com.jk.im.R;

import im.app.ui.theme.ImColors;
import im.app.ui.theme.ThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComponentsLambdaContent implements Function2 {
    public static final ComponentsLambdaContent NOOP = new ComponentsLambdaContent(1);
    public static final ComponentsLambdaContent SEARCH_ICON = new ComponentsLambdaContent(0);
    public final int $classId;

    public ComponentsLambdaContent(int classId) {
        this.$classId = classId;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.$classId) {
            // Any id other than 1 takes this branch, so 0 and unknown ids all draw the icon.
            default: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                if ((((Number) changed).intValue() & 3) == 2 && composerImpl.getSkipping()) {
                    composerImpl.skipToGroupEnd();
                } else {
                    composerImpl.startReplaceGroup(1677653638);
                    // Reads the current ImColors from LocalImColors inside its own replace group,
                    // which end(false) closes before drawing.
                    ImColors colors = (ImColors) composerImpl.consume(ThemeKt.getLocalImColors());
                    composerImpl.endReplaceGroup();
                    // Tints the icon with the theme's text3 color at size 18 and passes null for
                    // the fourth argument.
                    ComponentsKt.ImIcon_BazWgJc(R.drawable.ic_search, colors.getText3(), 18, null, composerImpl, 384, 8);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                // Even when it does not skip, this branch emits nothing.
                if ((((Number) changed).intValue() & 3) == 2 && composerImpl.getSkipping()) {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
