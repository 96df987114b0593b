/*
 * Returns the current system time in milliseconds whenever it is invoked.
 */
package im.core.presentation

/**
 * 系统时钟
 */
internal object VerifyFlow1 : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
