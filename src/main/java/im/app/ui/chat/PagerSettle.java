/*
 * Pairs a running coroutine with its target page, both null at first.
 */
package im.app.ui.chat;

import kotlinx.coroutines.Job;

public final class PagerSettle {
    public Job job;
    public Integer target;   // 收束在途的终点页
}
