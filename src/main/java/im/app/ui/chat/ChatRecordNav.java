/*
 * Holds two callbacks, open and viewer, fixed at construction. The constructor takes them in that
 * order, and their types differ, so swapping them would not compile.
 */
package im.app.ui.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Callbacks for opening a forwarded chat record. */
public final class ChatRecordNav {
    public final Function1<ChatRecordRef, Unit> open;
    public final Function2<ChatRecordRef, Integer, Unit> viewer;

    public ChatRecordNav(Function1<ChatRecordRef, Unit> open, Function2<ChatRecordRef, Integer, Unit> viewer) {
        this.open = open;
        this.viewer = viewer;
    }
}
