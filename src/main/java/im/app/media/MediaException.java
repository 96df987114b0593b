/*
 * A checked IOException subtype that carries only a message.
 */
package im.app.media;

import java.io.IOException;

public final class MediaException extends IOException {
    public MediaException(String message) {
        super(message);
    }
}
