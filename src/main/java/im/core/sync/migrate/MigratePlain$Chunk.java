/*
 * Plaintext payload holding one raw data chunk and its index; the array reference is stored as
 * passed.
 */
package im.core.sync.migrate;

/** 原始数据分块。 */
public final class MigratePlain$Chunk extends MigratePlain {
    public final int idx;
    public final byte[] data;

    public MigratePlain$Chunk(int idx, byte[] data) {
        this.idx = idx;
        this.data = data;
    }
}
