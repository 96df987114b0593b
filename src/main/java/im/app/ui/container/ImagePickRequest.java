/*
 * Carries an image pick: how many images, whether the camera and the album are offered, and a
 * fresh uncompleted deferred per request for the result.
 */
package im.app.ui.container;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import android.net.Uri;
import java.util.List;

public final class ImagePickRequest {
    public final int count;
    public final boolean camera;
    public final boolean album;
    public final CompletableDeferred<List<Uri>> result;

    public ImagePickRequest(int count, boolean camera, boolean album) {
        this.count = count;
        this.camera = camera;
        this.album = album;
        this.result = CompletableDeferredKt.CompletableDeferred((kotlinx.coroutines.Job) null);
    }
}
