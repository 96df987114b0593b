/*
 * Holds one MutableState and updates it from a one-argument UI callback. classId chooses how the
 * argument is turned into the new value: plain assignment, conditional clearing, copies of
 * MemberForm or AdminRoleForm, or filtered text input. The form cases read the current value
 * first, so the state must already hold that type. Case 4 returns a Boolean to its caller, and
 * case 19 draws instead of writing state.
 */
package im.app.ui.org

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import coil3.compose.AsyncImagePainter
import im.app.ui.components.Toasts
import im.app.ui.media.Playback
import im.app.ui.orgadmin.Loadable
import im.core.presentation.AdminRoleForm
import im.core.presentation.MemberForm
import im.core.presentation.OrgSelection

class OrgTreeScreenLambda7(val state: MutableState<Any?>, val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> state.value = arg as String
            1 -> {
                val playback = arg as Playback
                // The state is cleared only when the argument equals the stored playback, so a
                // different stored playback is left in place.
                if (state.value as Playback? == playback) {
                    state.value = null
                }
            }
            2 -> {
                val granted = arg as Boolean
                // The pending action is taken and the state cleared before either branch runs, so
                // the action can run at most once.
                val pending = state.value as Function0<*>?
                state.value = null
                if (granted) {
                    pending?.invoke()
                } else {
                    Toasts.show("\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u6253\u5f00\u6444\u50cf\u5934")
                }
            }
            3 -> state.value = arg as String
            4 -> {
                // 会议号不存在的错误码
                if (arg as Int == 13000) {
                    state.value = "\u4f1a\u8bae\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u6838\u5bf9\u540e\u91cd\u65b0\u8f93\u5165"
                    // Returns true after setting the message; every other code returns false and
                    // leaves the state unchanged.
                    return true
                }
                return false
            }
            5 -> {
                // 最多 30 个字符（按码点截断）
                var text = arg as String
                // Counting code points keeps surrogate pairs whole: 31 emoji (62 chars) are cut to
                // the first 30 emoji, which is 60 chars.
                if (text.codePointCount(0, text.length) > 30) {
                    text = text.substring(0, text.offsetByCodePoints(0, 30))
                }
                state.value = text
            }
            6 -> state.value = arg as Boolean
            7 -> state.value = arg as Boolean
            8 -> state.value = (state.value as MemberForm).copy(phone = arg as String)
            9 -> state.value = (state.value as MemberForm).copy(password = arg as String)
            10 -> state.value = (state.value as MemberForm).copy(name = arg as String)
            11 -> {
                val selection = arg as OrgSelection
                val form = state.value as MemberForm
                // distinct drops repeated dept ids and keeps first-seen order.
                val ids = selection.depts.map { it.deptId }.distinct()
                // 主部门不在新选择中时改为第一个部门
                var mainDeptId = form.mainDeptId
                if (!ids.contains(mainDeptId)) {
                    // Example: main 5 with new ids [7, 9] gives main 7, and empty ids give 0.
                    mainDeptId = ids.firstOrNull() ?: 0L
                }
                state.value = form.copy(deptIds = ids, mainDeptId = mainDeptId)
            }
            12 -> state.value = arg as AdminRoleForm
            13 -> {
                val selection = arg as OrgSelection
                val form = state.value as AdminRoleForm?
                state.value = form?.copy(deptIds = selection.depts.map { it.deptId })
            }
            14 -> state.value = arg as Loadable<*>
            15 -> state.value = arg as Loadable<*>
            16 -> state.value = arg as Loadable<*>
            17 -> state.value = arg as Loadable<*>
            18 -> state.value = arg as Loadable<*>
            19 -> {
                val scope = arg as ContentDrawScope
                scope.drawContent()
                // The content is drawn first, so the 6% black overlay sits on top of it whenever
                // the state is true.
                if (state.value as Boolean) {
                    scope.drawRect(Color.Black.copy(alpha = 0.06f))
                }
            }
            20 -> state.value = arg as String
            21 -> state.value = arg as String
            22 -> state.value = arg as String
            23 -> {
                // 只保留数字，最多 6 位
                val text = arg as String
                val builder = StringBuilder()
                for (c in text) {
                    // Only ASCII digits pass: "12a34 5678" gives "12345678", which take(6) cuts to
                    // "123456".
                    if (c in '0'..'9') {
                        builder.append(c)
                    }
                }
                state.value = builder.toString().take(6)
            }
            // Stores true only for a Success state, and false for every other painter state.
            24 -> state.value = (arg as AsyncImagePainter.State) is AsyncImagePainter.State.Success
            else -> state.value = arg as String
        }
        return Unit
    }
}
