/*
 * Partially applies a two-Long action. Each class fixes memberId as the first argument and
 * forwards the invoked Long as the second, so a one-argument callback can drive an action that
 * needs both.
 */
package im.app

class MemberIdInvoker(
    private val action: (Long, Long) -> Unit,
    private val memberId: Long,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        action(memberId, p1)
    }
}

class MemberIdInvoker2(
    private val action: (Long, Long) -> Unit,
    private val memberId: Long,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        action(memberId, p1)
    }
}

class MemberIdInvoker3(
    private val action: (Long, Long) -> Unit,
    private val memberId: Long,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        action(memberId, p1)
    }
}
