/*
 * Plaintext payload pairing a string tag t with a JSON object; getObj returns that same stored
 * object.
 */
package im.core.sync.migrate;

import kotlinx.serialization.json.JsonObject;

public final class MigratePlain$Json extends MigratePlain {
    public final String t;
    public final JsonObject obj;

    public MigratePlain$Json(String t, JsonObject obj) {
        this.t = t;
        this.obj = obj;
    }

    public final JsonObject getObj() {
        return this.obj;
    }
}
