/*
 * Bundles one file for migration with its kind, its name and a release callback; nothing here
 * invokes the callback.
 */
package im.core.sync.migrate;

import java.io.File;

import kotlin.jvm.functions.Function0;

/** 迁移用的单个本地文件条目。 */
public final class LocalFile {
    public final File file;
    public final String kind;
    public final String name;
    public final Function0 release;

    public LocalFile(File file, String kind, String name, Function0 release) {
        this.file = file;
        this.kind = kind;
        this.name = name;
        this.release = release;
    }
}
