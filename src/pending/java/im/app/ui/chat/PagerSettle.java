/*
 * Pairs a running coroutine with its target page, both null at first.
 */
package im.app.ui.chat;

import kotlinx.coroutines.StandaloneCoroutine;

public final class PagerSettle {
    public StandaloneCoroutine job;
    public Integer target;   // 收束在途的终点页
}
