/*
 * Confirms one of two admin forms, chosen by constructor. classId 0 runs a save action through
 * CloseableKt.`GroupSettingsScreen$run$default`, with holder serving as the active flag. classId 1
 * validates a member form, then either creates a member or sends a patch of changed fields through
 * holder used as an AdminRunner. Validation stops at the first failing rule and shows that message
 * as a toast instead of calling the runner.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.Loadable
import im.app.ui.orgadmin.createMember
import im.app.ui.orgadmin.patchMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import im.core.model.OrgAdminUser
import im.core.model.OrgMemberPatch
import im.core.presentation.CardUi
import im.core.presentation.MemberForm
import im.core.presentation.ProfileRules

class GroupScreensKtLambda26 private constructor(
    private val classId: Int,
    private val onDone: () -> Unit,
    private val creating: Boolean,
    private val session: AccountSession,
    private val targetId: Long,
    private val form: MutableState<Any?>,
    private val loaded: MutableState<Any?>,
    private val holder: Any,
) : () -> Unit {
    constructor(
        runner: AdminRunner,
        form: MutableState<Any?>,
        creating: Boolean,
        session: AccountSession,
        onDone: () -> Unit,
        loaded: MutableState<Any?>,
        targetId: Long,
    ) : this(1, onDone, creating, session, targetId, form, loaded, runner)

    constructor(
        onDone: () -> Unit,
        creating: Boolean,
        session: AccountSession,
        targetId: Long,
        form: MutableState<Any?>,
        loaded: MutableState<Any?>,
        activeFlag: BooleanArray,
    ) : this(0, onDone, creating, session, targetId, form, loaded, activeFlag)

    override fun invoke() {
        val value = holder
        when (classId) {
            0 -> {
                // Leaves the group, or dissolves it when creating is set, with loaded as the busy
                // flag; onDone goes to the run helper rather than being called directly.
                @Suppress("UNCHECKED_CAST")
                val busy = loaded as MutableState<Boolean>
                busy.value = true
                session.scope.launch(Dispatchers.Main.immediate) {
                    runGroupAction(busy, value as BooleanArray, { session.leaveOrDissolveGroup(targetId, creating) }, onDone) { groupError(it, false) }
                }
            }
            else -> {
                val member = form.value as MemberForm
                // The name is trimmed before checking, so a name of only spaces counts as empty.
                val name = member.name.trim()
                // Validation message, or null when the form is valid.
                var error: String?
                if (name.length == 0) {
                    error = "请输入姓名"
                } else {
                    val nameError = ProfileRules.nameError(name)
                    // A null from ProfileRules.nameError means the name is acceptable. Otherwise
                    // one term in its message is swapped for the term this form's own empty-name
                    // message uses.
                    error = nameError?.replace("名字", "姓名")
                }
                if (error == null) {
                    // The phone is checked only after the name passes, and it is judged after
                    // trimming.
                    if (!CardUi.isPhoneValid(member.phone.trim())) {
                        error = "请输入 11 位手机号"
                    } else {
                        val deptIds = member.deptIds
                        if (deptIds.isEmpty()) {
                            error = "请选择部门"
                        } else if (!deptIds.contains(member.mainDeptId)) {
                            error = "请选择主部门"
                        } else if (creating) {
                            val password = member.password
                            // When creating, an empty password skips the password rule; when
                            // editing, the password is never checked.
                            if (password.length > 0) {
                                error = ProfileRules.passwordError(password)
                            }
                        }
                    }
                }
                if (error != null) {
                    Toasts.show(error)
                } else {
                    val runner = value as AdminRunner
                    if (creating) {
                        // Creation hands session, onDone and the form state to the runner without
                        // building a patch.
                        runner.run { createMember(session, form, onDone) }
                    } else {
                        // If the loaded user is not Ready, or its value is null, nothing happens:
                        // no toast, no runner call, and onDone is not invoked.
                        val ready = loaded.value as? Loadable.Ready<*>
                        if (ready != null) {
                            val current = ready.value as OrgAdminUser?
                            if (current != null) {
                                val latest = form.value as MemberForm
                                val trimmedName = latest.name.trim()
                                val trimmedPhone = latest.phone.trim()
                                val user = current.user
                                // Only fields that differ from the stored user go into the patch.
                                val newName: String? = if (trimmedName == user.name) null else trimmedName
                                val newPhone: String? =
                                    if (trimmedPhone == user.phone || trimmedPhone.length <= 0) null else trimmedPhone
                                val mainDeptId = latest.mainDeptId
                                val newMainDept: Long? = if (mainDeptId == user.mainDeptId) null else mainDeptId
                                val deptIds = latest.deptIds
                                // Departments are compared as sets, so order and duplicates are
                                // ignored: form [2, 1] against stored [1, 2] gives null. When the
                                // sets differ, the list is sent in form order.
                                val newDeptIds = if (deptIds.toSet() != current.deptIds.toSet()) deptIds else null
                                val patch = OrgMemberPatch(newName, newPhone, newMainDept, newDeptIds)
                                // With no changed field the request is skipped and onDone runs at
                                // once.
                                if (newName == null && newPhone == null && newMainDept == null && newDeptIds == null) {
                                    onDone.invoke()
                                } else {
                                    // The patch carries null for every unchanged field.
                                    runner.run { patchMember(session, targetId, patch, onDone) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
