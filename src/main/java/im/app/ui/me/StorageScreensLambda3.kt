/*
 * Every classId runs the same action, so the id only distinguishes instances and never changes
 * behaviour.
 */
package im.app.ui.me

/** 转发到 [action] 的回调；[classId] 区分使用它的各个位置。 */
class StorageScreensLambda3(val classId: Int, val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> action()
            1 -> action()
            2 -> action()
            3 -> action()
            4 -> action()
            5 -> action()
            6 -> action()
            else -> action()
        }
    }
}
