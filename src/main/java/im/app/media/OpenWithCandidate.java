/*
 * Pairs an OpenWithApp with a Bitmap icon, both fixed at construction.
 */
package im.app.media;

import android.graphics.Bitmap;

import im.core.presentation.OpenWithApp;

public final class OpenWithCandidate {
    public final OpenWithApp app;
    public final Bitmap icon;

    public OpenWithCandidate(OpenWithApp app, Bitmap bitmap) {
        this.app = app;
        this.icon = bitmap;
    }
}
