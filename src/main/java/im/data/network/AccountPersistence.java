package im.data.network;

/** 账号存储。 */
public interface AccountPersistence {
    /** 读取当前账号。 */
    StoredAccount read();

    /** 写入账号。 */
    void write(StoredAccount sa);

    /** 写入账号并确保持久化。 */
    void writeDurably(StoredAccount sa);
}
