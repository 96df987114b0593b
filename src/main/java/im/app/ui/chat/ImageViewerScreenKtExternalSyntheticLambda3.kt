/*
 * Packs three click actions into one invokable class. The constructor picks a kind and stores its
 * arguments in generic fields, and invoke casts them back. Kinds 0 and 1 launch saveVideo or
 * SaveImageAction in the given coroutine scope, and kind 2 calls an assistant-turn callback directly.
 */
package im.app.ui.chat

import im.app.ImApplication
import im.core.presentation.ViewerImage
import im.core.protocol.AssistantTurn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 三种点击回调共用一个类，[kind] 决定执行哪一种。 */
class ImageViewerScreenKtExternalSyntheticLambda3 private constructor(
    val kind: Int,
    val target: Any?,
    val subject: Any?,
    val extra: Any?,
    val flag: Boolean,
) : () -> Unit {

    /**
     * Shares its parameter types with the next constructor, so argument order alone picks the
     * action. Application before image gives kind 1 (SaveImageAction), and image before application
     * gives kind 0 (saveVideo).
     */
    constructor(scope: CoroutineScope, application: ImApplication, image: ViewerImage, direct: Boolean) :
        this(1, scope, image, application, direct)

    constructor(scope: CoroutineScope, image: ViewerImage, application: ImApplication, direct: Boolean) :
        this(0, scope, image, application, direct)

    /**
     * Kind 2: invoke calls callback(turn, list) only when skip is false; otherwise the click does
     * nothing.
     */
    constructor(skip: Boolean, callback: (AssistantTurn, List<*>) -> Unit, turn: AssistantTurn, list: List<*>) :
        this(2, callback, turn, list, skip)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val image = subject as ViewerImage
                val application = extra as ImApplication
                val direct = flag
                (target as CoroutineScope).launch { saveVideo(image, application, direct) }
            }
            1 -> {
                val application = extra as ImApplication
                val image = subject as ViewerImage
                val direct = flag
                (target as CoroutineScope).launch { SaveImageAction(application, image, direct).run() }
            }
            else -> if (!flag) {
                (target as (AssistantTurn, List<*>) -> Unit).invoke(subject as AssistantTurn, extra as List<*>)
            }
        }
    }
}
