package im.data.room;

/** 本地数据库密钥。 */
public interface LocalDbKey {
}
