package im.core.sync.migrate;

import kotlinx.serialization.json.JsonObject;

/** 迁移封帧的明文载荷。 */
public abstract class MigratePlain {
    /*
     * Plaintext payload holding one raw data chunk and its index; the array reference is stored as
     * passed.
     */
    public static final class Chunk extends MigratePlain {
        public final int idx;
        public final byte[] data;

        public Chunk(int idx, byte[] data) {
            this.idx = idx;
            this.data = data;
        }
    }

    /*
     * Plaintext payload pairing a string tag t with a JSON object; getObj returns that same stored
     * object.
     */
    public static final class Json extends MigratePlain {
        public final String t;
        public final JsonObject obj;

        public Json(String t, JsonObject obj) {
            this.t = t;
            this.obj = obj;
        }

        public final JsonObject getObj() {
            return this.obj;
        }
    }
}
