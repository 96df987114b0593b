/*
 * Holds two MutableStates and a classId, and on invoke runs one of many small UI actions chosen by
 * classId. Most cases set state1 to a flag and state to a target value, opening or closing a view,
 * while others check state1 and change state only when allowed. Case 4 acts as a delete key for a
 * mention and emoji aware text field, and several cases hand off to chatScreenExitSelect,
 * accessMyProfileScreenEdit or mediaPickerFinish. The states hold different types per case and are
 * cast on use, so a state of the wrong type throws ClassCastException.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import im.app.ui.components.Toasts
import im.app.ui.me.EditableField
import im.app.ui.media.Fetch
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.mediaPickerFinish
import im.core.presentation.EmojiFaces
import im.core.presentation.EmojiInput
import im.core.presentation.LoginMode
import im.core.presentation.MemberForm
import im.core.presentation.MentionText
import im.core.presentation.OrgTree
import im.core.protocol.DriveSpacesResp
import kotlinx.coroutines.Job

class ChatScreenLambda49(
    val state1: MutableState<Any?>,
    val state: MutableState<Any?>,
    val classId: Int,
) : Function0<Any> {

    override fun invoke(): Unit = when (classId) {
        0 -> kotlin.run { chatScreenExitSelect(state1, state) }
        1 -> kotlin.run {
            state1.value = false; state.value = true
        }
        2 -> kotlin.run {
            state1.value = false; state.value = true
        }
        3 -> kotlin.run {
            state1.value = false; state.value = true
        }
        4 -> kotlin.run { deleteBeforeCaret(state1, state) }
        5 -> kotlin.run {
            state1.value = false; state.value = true
        }
        6 -> kotlin.run {
            state1.value = true; state.value = false
        }
        7 -> kotlin.run {
            state1.value = true; state.value =
            MediaPickRequest(
                max = 1,
                video = false,
                original = false,
                confirm = "使用照片",
            )
        }
        8 -> kotlin.run {
            // Opens only after the drive spaces have loaded, which is when state1 is non-null.
            if ((state1.value as DriveSpacesResp?) != null) {
                state.value = true
            }
        }
        9 -> kotlin.run {
            state1.value = false; state.value = ""
        }
        10 -> kotlin.run {
            state1.value = false; state.value = ""
        }
        11 -> kotlin.run {
            state1.value = false; state.value = null
        }
        12 -> kotlin.run {
            // Ignored while a save is running.
            val saving = state1.value as Boolean
            if (!saving) state.value = true
        }
        13 -> kotlin.run {
            // Here state must hold a Number, which is incremented by one.
            state1.value = false; state.value = (state.value as Number).toInt() + 1
        }
        14 -> kotlin.run {
            state1.value = false; state.value = LoginMode.PASSWORD
        }
        15 -> kotlin.run {
            accessMyProfileScreenEdit(state1, state, EditableField.NAME)
        }
        16 -> kotlin.run {
            val draft = state1.value as Set<*>
            // Opens only when "gender" is not already in the draft set.
            if ("gender" !in draft) state.value = true
        }
        17 -> kotlin.run {
            accessMyProfileScreenEdit(state1, state, EditableField.SIGNATURE)
        }
        18 -> kotlin.run {
            accessMyProfileScreenEdit(state1, state, EditableField.EMAIL)
        }
        19 -> kotlin.run {
            accessMyProfileScreenEdit(state1, state, EditableField.TEL)
        }
        20 -> kotlin.run {
            val e = state1.value as Boolean
            if (!e) state.value = true
        }
        21 -> kotlin.run {
            val e = state1.value as List<*>
            // With no entries a toast is shown and nothing opens.
            if (!e.isEmpty()) {
                state.value = true
            } else {
                Toasts.show("还没有设置默认打开方式")
            }
        }
        22 -> kotlin.run {
            // Flips the mode and clears the selection together.
            state1.value = !(state1.value as Boolean); state.value = emptySet<Any>()
        }
        23 -> kotlin.run {
            // Any running job is cancelled, and the result is marked Cancelled even when there was
            // no job.
            val e = state1.value as Job?
            e?.cancel()
            state.value = Fetch.Cancelled
        }
        24 -> kotlin.run {
            mediaPickerFinish(state1, state, null)
        }
        25 -> kotlin.run {
            // state holds a (Boolean) -> Unit callback, which is called with false after state1 is
            // cleared.
            state1.value = null; (state.value as (Boolean) -> Unit)(false)
        }
        26 -> kotlin.run {
            state1.value = false; state.value = true
        }
        27 -> kotlin.run {
            val b = state1.value as MemberForm
            // The step cannot advance to "main" until at least one department is chosen.
            if (b.deptIds.isEmpty()) {
                Toasts.show("请先选择部门")
            } else {
                state.value = "main"
            }
        }
        else -> kotlin.run {
            // Opens only while state1 is false.
            val b = state1.value as Boolean
            if (!b) state.value = true
        }
    }
}

/** The profile screen's edit: opens the editor of [field] unless its value is being saved. */
private fun accessMyProfileScreenEdit(saving: MutableState<Any?>, editing: MutableState<Any?>, field: EditableField) {
    if (field.name !in (saving.value as Set<*>)) editing.value = setOf(field.name)
}
