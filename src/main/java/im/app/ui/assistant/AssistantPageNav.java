/*
 * Bundles eight callbacks that open assistant pages, all fixed at construction and never
 * reassigned.
 */
package im.app.ui.assistant;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Callbacks that open the assistant's own pages. */
public final class AssistantPageNav {
    public final Function0<Unit> openApps;
    public final Function1<Object, Unit> openChatAt;
    public final Function0<Unit> openHistory;
    public final Function1<Object, Unit> openImages;
    public final Function1<Long, Unit> openMemory;
    public final Function0<Unit> openTasks;
    public final Function0<Unit> openUsage;
    public final Function1<String, Unit> openWeb;

    /**
     * The parameters run history, tasks, memory, usage, apps, chatAt, web, images, which differs
     * from the field order. History, tasks, usage and apps take nothing, memory takes an id, web a
     * url, and chatAt and images what the card holds. Swapping two arguments of the same type still
     * compiles, so callers must pass them in exactly this order.
     */
    public AssistantPageNav(Function0<Unit> openHistory, Function0<Unit> openTasks, Function1<Long, Unit> openMemory, Function0<Unit> openUsage, Function0<Unit> openApps, Function1<Object, Unit> openChatAt, Function1<String, Unit> openWeb, Function1<Object, Unit> openImages) {
        this.openHistory = openHistory;
        this.openTasks = openTasks;
        this.openMemory = openMemory;
        this.openUsage = openUsage;
        this.openApps = openApps;
        this.openChatAt = openChatAt;
        this.openWeb = openWeb;
        this.openImages = openImages;
    }
}
