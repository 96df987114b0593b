/*
 * One row of the conversation list: its last-activity time, a key, and the composable content that
 * draws it.
 */
package im.app.ui.conversations;

import androidx.compose.runtime.internal.ComposableLambda;

public final class ListEntry {
    public final long lastActivity;
    public final String key;
    public final ComposableLambda content;

    public ListEntry(long lastActivity, String key, ComposableLambda content) {
        this.lastActivity = lastActivity;
        this.key = key;
        this.content = content;
    }
}
