/*
 * A predicate that returns true for any Unit it receives.
 */
package im.core.network

/** woken 的回调：收到 Unit 即返回 true。 */
    class WokenFlag internal constructor() : suspend (Unit) -> Boolean {
        override suspend fun invoke(p1: Unit): Boolean = true
    }
