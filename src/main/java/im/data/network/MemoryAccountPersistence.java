/*
 * Keeps the stored account only in a volatile field, so it is lost with the process and
 * writeDurably behaves exactly like write.
 */
package im.data.network;

/** 仅保存在内存中的账号存储。 */
public final class MemoryAccountPersistence implements AccountPersistence {
    /**
     * Volatile, so a write made on one thread is visible to later reads on other threads.
     */
    public volatile StoredAccount value;

    public MemoryAccountPersistence(StoredAccount value) {
        this.value = value;
    }

    @Override // im.data.network.AccountPersistence
    public final StoredAccount read() {
        return this.value;
    }

    @Override // im.data.network.AccountPersistence
    public final void write(StoredAccount sa) {
        this.value = sa;
    }

    @Override // im.data.network.AccountPersistence
    public final void writeDurably(StoredAccount sa) {
        write(sa);
    }
}
