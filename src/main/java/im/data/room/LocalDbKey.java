package im.data.room;

import kotlin.Lazy;
import kotlin.LazyKt;

/** 本地数据库密钥。 */
public interface LocalDbKey {

    /*
     * Database key backed by exactly 32 raw bytes; any other length throws IllegalArgumentException,
     * and literal is computed once, on first use, under a lock.
     */
    /** 以 32 字节原始密钥加密；literal 延迟计算。 */
    final class Cipher implements LocalDbKey {
        public final byte[] raw;
        public final Lazy<byte[]> literal$delegate;

        public Cipher(byte[] raw) {
            this.raw = raw;
            // raw is assigned before this check, but the throw means a wrongly sized instance is never
            // returned.
            if (raw.length != 32) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // SQLCipher's raw-key literal: x'<64 hex digits>' in ASCII, so the key is used as is
            // instead of being derived from a passphrase.
            this.literal$delegate = LazyKt.lazy(() -> {
                StringBuilder sb = new StringBuilder("x'");
                for (byte b : this.raw) {
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.append("'").toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            });
        }

        public byte[] getLiteral() {
            return literal$delegate.getValue();
        }
    }

    final class Plain implements LocalDbKey {
        public static final Plain INSTANCE = new Plain();

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Plain)) {
                return false;
            }
            return true;
        }

        public final int hashCode() {
            return 777236139;
        }

        public final String toString() {
            return "Plain";
        }
    }
}
