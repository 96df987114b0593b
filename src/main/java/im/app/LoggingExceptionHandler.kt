/*
 * Logs uncaught coroutine exceptions. It registers under the CoroutineExceptionHandler key, so
 * adding it to a coroutine context makes it that context's handler.
 */
package im.app

import im.core.model.ImLog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

/**
 * 把协程里未捕获的异常连同协程名（没有名字时记作 "coroutine"）按给定 tag 记进日志（见 ImLog）。
 */
internal class LoggingExceptionHandler(
    private val tag: String,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * The handler only writes an error log entry with the throwable attached, and it does not
     * rethrow.
     */
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        val name = context[CoroutineName]?.name ?: "coroutine"
        ImLog.e(tag, "uncaught exception in $name", exception)
    }
}
