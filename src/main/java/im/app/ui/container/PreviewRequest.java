/*
 * Immutable preview description in which current indexes into urls; the constructor takes current
 * and fileBaseUrl before the list.
 */
package im.app.ui.container;

import java.util.List;

/** A preview to show: the URLs, the index of the current one, and the base URL for files. */
public final class PreviewRequest {
    public final Object urls;
    public final int current;
    public final String fileBaseUrl;

    public PreviewRequest(int current, String fileBaseUrl, List urls) {
        this.urls = urls;
        this.current = current;
        this.fileBaseUrl = fileBaseUrl;
    }
}
