/*
 * Bundles two callbacks of the same lambda type as view and crop, both fixed at construction.
 */
package im.app.ui.components;

import im.app.MainActivityKt$$ExternalSyntheticLambda12;

/** 「查看大图 / 更新头像」这一对分发目标一并收拢。 */
public final class AvatarNavigator {

    public final MainActivityKt$$ExternalSyntheticLambda12 view;
    public final MainActivityKt$$ExternalSyntheticLambda12 crop;

    /**
     * Both parameters share one type, so swapped arguments still compile.
     */
    public AvatarNavigator(MainActivityKt$$ExternalSyntheticLambda12 view, MainActivityKt$$ExternalSyntheticLambda12 crop) {
        this.view = view;
        this.crop = crop;
    }
}
