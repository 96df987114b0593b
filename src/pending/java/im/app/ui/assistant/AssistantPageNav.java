/*
 * Bundles eight callbacks that open assistant pages, all fixed at construction and never
 * reassigned.
 */
package im.app.ui.assistant;

import im.app.MainActivityKt$$ExternalSyntheticLambda12;
import im.app.MainActivityKt$$ExternalSyntheticLambda9;
import im.app.MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9;

/** Callbacks that open the assistant's own pages. */
public final class AssistantPageNav {
    public final MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openApps;
    public final MainActivityKt$$ExternalSyntheticLambda9 openChatAt;
    public final MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openHistory;
    public final MainActivityKt$$ExternalSyntheticLambda9 openImages;
    public final MainActivityKt$$ExternalSyntheticLambda12 openMemory;
    public final MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openTasks;
    public final MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openUsage;
    public final MainActivityKt$$ExternalSyntheticLambda12 openWeb;

    /**
     * The parameters run history, tasks, memory, usage, apps, chatAt, web, images, which differs
     * from the field order. History, tasks, usage and apps share one type, memory and web share
     * another, and chatAt and images a third. Swapping two arguments of the same type still
     * compiles, so callers must pass them in exactly this order.
     */
    public AssistantPageNav(MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openHistory, MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openTasks, MainActivityKt$$ExternalSyntheticLambda12 openMemory, MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openUsage, MainActivityKt$AccountNavContent$10$2$5$1$1$$ExternalSyntheticLambda9 openApps, MainActivityKt$$ExternalSyntheticLambda9 openChatAt, MainActivityKt$$ExternalSyntheticLambda12 openWeb, MainActivityKt$$ExternalSyntheticLambda9 openImages) {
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
