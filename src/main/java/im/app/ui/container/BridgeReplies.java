package im.app.ui.container;

import androidx.webkit.JavaScriptReplyProxy;

/**
 * The reply channel for one webview's bridge port.
 */
public final class BridgeReplies {
    /** The active reply handle, or null until one has been captured. */
    public volatile JavaScriptReplyProxy latest;

    /** Generation of the current document. */
    public volatile long docGen;
}
