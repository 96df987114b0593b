/*
 * Database key backed by exactly 32 raw bytes; any other length throws IllegalArgumentException,
 * and literal is computed once, on first use, under a lock.
 */
package im.data.room;

import im.app.ui.media.OpenWithKt$$ExternalSyntheticLambda2;

import kotlin.ResultKt;
import kotlin.SynchronizedLazyImpl;

/** 以 32 字节原始密钥加密；literal 延迟计算。 */
public final class LocalDbKey$Cipher implements LocalDbKey {
    public final byte[] raw;
    public final SynchronizedLazyImpl literal$delegate;

    public LocalDbKey$Cipher(byte[] raw) {
        this.raw = raw;
        // raw is assigned before this check, but the throw means a wrongly sized instance is never
        // returned.
        if (raw.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.literal$delegate = ResultKt.lazy(new OpenWithKt$$ExternalSyntheticLambda2(this, 11));
    }
}
