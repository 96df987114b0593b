/*
 * Lists the categories a migration failure can be reported under.
 */
package im.core.sync.migrate;

/** 迁移失败的分类。 */
public enum MigrateFailure {
    CONNECT,
    ACCOUNT,
    SPACE,
    PEER_CANCEL,
    CANCEL,
    EXPIRED,
    BROKEN,
    LOCAL;

    MigrateFailure() {}
}
