package im.core.sync.migrate;

/** 迁移封帧的明文载荷。 */
public abstract class MigratePlain {}
