/*
 * Groups the drive screens' navigation and picker callbacks into one immutable object, so
 * composables take one parameter instead of eleven. The fields only store the callbacks given to
 * the constructor; nothing here calls them.
 */
package im.app.ui.drive;

import im.app.MainActivityKt$$ExternalSyntheticLambda10;
import im.app.MainActivityKt$$ExternalSyntheticLambda12;
import im.app.MainActivityKt$$ExternalSyntheticLambda13;
import im.app.MainActivityKt$$ExternalSyntheticLambda20;

public final class DriveNav {
    /**
     * openFolder and openAncestor share one lambda type, so swapping them at the call site
     * compiles without complaint.
     */
    public final MainActivityKt$$ExternalSyntheticLambda10 openFolder;
    public final MainActivityKt$$ExternalSyntheticLambda10 openAncestor;
    /**
     * openList, openTrash, openVersions, openChanges, openAcl, openMembers and pickFiles all share
     * another type, so the compiler does not catch them passed in the wrong order.
     */
    public final MainActivityKt$$ExternalSyntheticLambda12 openList;
    /**
     * openTransfers and pickFolder each have a type of their own.
     */
    public final MainActivityKt$$ExternalSyntheticLambda13 openTransfers;
    public final MainActivityKt$$ExternalSyntheticLambda12 openTrash;
    public final MainActivityKt$$ExternalSyntheticLambda12 openVersions;
    public final MainActivityKt$$ExternalSyntheticLambda12 openChanges;
    public final MainActivityKt$$ExternalSyntheticLambda12 openAcl;
    public final MainActivityKt$$ExternalSyntheticLambda12 openMembers;
    public final MainActivityKt$$ExternalSyntheticLambda20 pickFolder;
    public final MainActivityKt$$ExternalSyntheticLambda12 pickFiles;

    /**
     * The parameters follow the field order; keep the two aligned when adding a callback.
     */
    public DriveNav(
            MainActivityKt$$ExternalSyntheticLambda10 openFolder,
            MainActivityKt$$ExternalSyntheticLambda10 openAncestor,
            MainActivityKt$$ExternalSyntheticLambda12 openList,
            MainActivityKt$$ExternalSyntheticLambda13 openTransfers,
            MainActivityKt$$ExternalSyntheticLambda12 openTrash,
            MainActivityKt$$ExternalSyntheticLambda12 openVersions,
            MainActivityKt$$ExternalSyntheticLambda12 openChanges,
            MainActivityKt$$ExternalSyntheticLambda12 openAcl,
            MainActivityKt$$ExternalSyntheticLambda12 openMembers,
            MainActivityKt$$ExternalSyntheticLambda20 pickFolder,
            MainActivityKt$$ExternalSyntheticLambda12 pickFiles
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
