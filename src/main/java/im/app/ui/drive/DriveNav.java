/*
 * Groups the drive screens' navigation and picker callbacks into one immutable object, so
 * composables take one parameter instead of eleven. The fields only store the callbacks given to
 * the constructor; nothing here calls them.
 */
package im.app.ui.drive;

import im.core.protocol.DriveNode;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class DriveNav {
    /**
     * openFolder takes the folder node; openAncestor takes the id of a folder higher up the path.
     */
    public final Function1<DriveNode, Unit> openFolder;
    public final Function1<Long, Unit> openAncestor;
    /**
     * openList takes the list kind, openTransfers nothing, and pickFolder the mode, ids, url and
     * name.
     */
    public final Function1<String, Unit> openList;
    /**
     * openTrash, openVersions, openChanges, openAcl, openMembers and pickFiles all take one id,
     * so the compiler does not catch them passed in the wrong order.
     */
    public final Function0<Unit> openTransfers;
    public final Function1<Long, Unit> openTrash;
    public final Function1<Long, Unit> openVersions;
    public final Function1<Long, Unit> openChanges;
    public final Function1<Long, Unit> openAcl;
    public final Function1<Long, Unit> openMembers;
    public final Function4<String, List<Long>, String, String, Unit> pickFolder;
    public final Function1<Long, Unit> pickFiles;

    /**
     * The parameters follow the field order; keep the two aligned when adding a callback.
     */
    public DriveNav(
            Function1<DriveNode, Unit> openFolder,
            Function1<Long, Unit> openAncestor,
            Function1<String, Unit> openList,
            Function0<Unit> openTransfers,
            Function1<Long, Unit> openTrash,
            Function1<Long, Unit> openVersions,
            Function1<Long, Unit> openChanges,
            Function1<Long, Unit> openAcl,
            Function1<Long, Unit> openMembers,
            Function4<String, List<Long>, String, String, Unit> pickFolder,
            Function1<Long, Unit> pickFiles
    ) {
        this.openFolder = openFolder;
        this.openAncestor = openAncestor;
        this.openList = openList;
        this.openTransfers = openTransfers;
        this.openTrash = openTrash;
        this.openVersions = openVersions;
        this.openChanges = openChanges;
        this.openAcl = openAcl;
        this.openMembers = openMembers;
        this.pickFolder = pickFolder;
        this.pickFiles = pickFiles;
    }
}
