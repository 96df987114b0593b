/*
 * Carries an image pick: how many images, whether the camera and the album are offered, and a
 * fresh uncompleted deferred per request for the result.
 */
package im.app.ui.container;

import kotlinx.coroutines.CompletableDeferredImpl;
import kotlinx.coroutines.JobKt;

public final class ImagePickRequest {
    public final int count;
    public final boolean camera;
    public final boolean album;
    public final CompletableDeferredImpl result;

    public ImagePickRequest(int count, boolean camera, boolean album) {
        this.count = count;
        this.camera = camera;
        this.album = album;
        this.result = JobKt.CompletableDeferred$default();
    }
}
