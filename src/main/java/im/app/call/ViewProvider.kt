/*
 * Acts as a one-argument factory from Context to Any that always yields the single
 * TXCloudVideoView it was built with.
 */
package im.app.call

import android.content.Context
import com.tencent.rtmp.ui.TXCloudVideoView
import kotlin.jvm.functions.Function1

// Hands the same prepared video view to every factory call, whatever the context.
class ViewProvider(
    private val view: TXCloudVideoView,
    private val classId: Int,
) : Function1<Context, Any> {
    /**
     * Because no branch builds a new view, repeated calls hand out one shared instance, and p1 is
     * never read.
     */
    override fun invoke(p1: Context): Any = when (classId) {
        0 -> view
        1 -> view
        2 -> view
        3 -> view
        4 -> view
        5 -> view
        6 -> view
        else -> view
    }
}
