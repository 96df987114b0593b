/*
 * Holds two callbacks, open and viewer, fixed at construction. The constructor takes them in that
 * order, and their types differ, so swapping them would not compile.
 */
package im.app.ui.chat;

import im.app.MainActivityKt$$ExternalSyntheticLambda12;
import im.app.MainActivityKt$$ExternalSyntheticLambda9;

/** Callbacks for opening a forwarded chat record. */
public final class ChatRecordNav {
    public final MainActivityKt$$ExternalSyntheticLambda12 open;
    public final MainActivityKt$$ExternalSyntheticLambda9 viewer;

    public ChatRecordNav(MainActivityKt$$ExternalSyntheticLambda12 open, MainActivityKt$$ExternalSyntheticLambda9 viewer) {
        this.open = open;
        this.viewer = viewer;
    }
}
