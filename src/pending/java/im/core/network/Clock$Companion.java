/*
 * Exposes one shared static instance, System, created once when this class is first initialized.
 */
package im.core.network;

import androidx.media3.exoplayer.image.BitmapFactoryImageDecoder$Factory$$ExternalSyntheticLambda0;

public final class Clock$Companion {
    public static final BitmapFactoryImageDecoder$Factory$$ExternalSyntheticLambda0 System = new BitmapFactoryImageDecoder$Factory$$ExternalSyntheticLambda0(29);
}
