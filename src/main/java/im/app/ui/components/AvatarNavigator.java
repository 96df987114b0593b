/*
 * Bundles two callbacks of the same lambda type as view and crop, both fixed at construction.
 */
package im.app.ui.components;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** 「查看大图 / 更新头像」这一对分发目标一并收拢。 */
public final class AvatarNavigator {

    public final Function1<String, Unit> view;
    public final Function1<String, Unit> crop;

    /**
     * Both parameters share one type, so swapped arguments still compile.
     */
    public AvatarNavigator(Function1<String, Unit> view, Function1<String, Unit> crop) {
        this.view = view;
        this.crop = crop;
    }
}
