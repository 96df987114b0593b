/*
 * Renders the login entry step and sends each submission to one of three places: a password login,
 * an SMS code request, or the code entry step. Plain parameters are snapshots fixed for an
 * instance. The MutableState holders are shared with the caller, so the writes made here to error,
 * busy, password, visibility, forgot and reading are seen there and cause recomposition. The local
 * submit function handles the phone field's keyboard action, the password field's keyboard action
 * and the button, so its rules apply to all three.
 */
package im.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.AppGraph
import im.app.ui.components.InlineError
import im.app.ui.components.PrimaryButton
import im.app.ui.components.TextLink
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.components.FieldLabel
import im.core.presentation.LoginMode
import im.core.presentation.SmsSendOutcome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The phone, mode, canSubmit and waiting values are vals, so the UI reflects changes to them only
 * when the caller builds a new instance; only the MutableState parameters update in place.
 */
internal class EntryStepLambda(
    val readingState: MutableState<Boolean>,
    val adding: Boolean,
    val colors: ImColors,
    val phone: String,
    val mode: LoginMode,
    val phoneFocus: FocusRequester,
    val onPhone: (String) -> Unit,
    val errorState: MutableState<String?>,
    val canSubmit: Boolean,
    val waiting: Boolean,
    val onEnterCode: () -> Unit,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val sendCode: suspend (String) -> SmsSendOutcome,
    val onCodeSent: (String, String, SmsSendOutcome) -> Unit,
    val keyboard: SoftwareKeyboardController?,
    val passwordState: MutableState<String>,
    val passwordFocus: FocusRequester,
    val signupHint: Boolean,
    val noticeState: MutableState<String?>,
    val busyState: MutableState<Boolean>,
    val showPasswordState: MutableState<Boolean>,
    val forgotState: MutableState<Boolean>,
    val onSwitch: () -> Unit,
    val onMigrate: () -> Unit,
) {
    /**
     * The enclosing BoxWithConstraints scope is passed in so the layout can use its maxHeight as
     * the minimum content height.
     */
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Shared by the phone field's IME action, the password field's IME action and the primary button.
        fun submit() {
            // The button is already disabled when canSubmit is false, but the keyboard actions
            // call submit directly, so this guard also stops keyboard submissions.
            if (!canSubmit) return
            errorState.value = null
            // The waiting flag overrides the mode: when it is set, submit only calls onEnterCode
            // and sends no login or code request, whichever mode is active.
            if (waiting) {
                onEnterCode()
            } else if (mode == LoginMode.PASSWORD) {
                keyboard?.hide()
                scope.launch {
                    busyState.value = true
                    // The password is read from passwordState when the coroutine runs, while phone
                    // is the value captured by this instance.
                    val result = runCatching { graph.login(phone, passwordState.value) }
                    busyState.value = false
                    if (result.isFailure) {
                        // A failure shows the exception message if there is one, otherwise a fixed
                        // fallback string; success leaves errorState null.
                        errorState.value =
                            result.exceptionOrNull()?.message ?: "\u767b\u5f55\u5931\u8d25"
                    }
                }
            } else {
                scope.launch {
                    busyState.value = true
                    try {
                        // sendCode receives the phone as typed. onCodeSent receives three values:
                        // the phone as typed, the phone with spaces removed (for example "138 0000
                        // 0000" becomes "13800000000"), and the string sendCode returned.
                        onCodeSent(phone, phone.replace(" ", ""), sendCode(phone))
                    } finally {
                        busyState.value = false
                    }
                }
            }
        }

        // verticalScroll gives the column unbounded height, so heightIn(min = maxHeight) keeps it
        // at least one viewport tall. With SpaceBetween, this pins the agreement line to the
        // bottom on tall screens and still lets everything scroll when space shrinks.
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = boxWithConstraintsScope.maxHeight)
                    .padding(horizontal = 26.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // Head / body / actions.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(64.dp))

                BrandMark()

                Spacer(Modifier.height(22.dp))

                Text(
                    text = if (adding) "\u6dfb\u52a0\u8d26\u53f7" else "\u6b22\u8fce\u4f7f\u7528\u897f\u514b\u5154",
                    color = colors.text,
                    style = ImType.display,
                )

                // The notice is suppressed while adding, even when noticeState holds a value.
                val notice = if (adding) null else noticeState.value
                if (notice != null) {
                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = notice,
                        modifier =
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(ImRadius.box))
                                .background(colors.ink, RectangleShape)
                                .padding(horizontal = 13.dp, vertical = 9.dp),
                        color = colors.onInk,
                        style = ImType.caption,
                    )
                }

                Spacer(Modifier.height(44.dp))

                FieldLabel("\u624b\u673a\u53f7")

                InputBox(
                    value = phone,
                    onValueChange = {
                        onPhone(it)
                        errorState.value = null
                    },
                    keyboardType = KeyboardType.Phone,
                    visualTransformation = PhoneGroups,
                    trailingIcon = if (phone.isNotEmpty()) R.drawable.ic_cancel else null,
                    onTrailingClick = {
                        onPhone("")
                        phoneFocus.requestFocus()
                    },
                    invalid = errorState.value != null,
                    placeholder = "\u8bf7\u8f93\u5165",
                    imeAction = if (mode == LoginMode.SMS) ImeAction.Go else ImeAction.Next,
                    onImeAction = {
                        if (mode == LoginMode.PASSWORD) passwordFocus.requestFocus() else submit()
                    },
                    modifier = Modifier.focusRequester(phoneFocus),
                )

                if (mode == LoginMode.PASSWORD) {
                    Spacer(Modifier.height(18.dp))

                    FieldLabel("\u5bc6\u7801")

                    InputBox(
                        value = passwordState.value,
                        onValueChange = {
                            passwordState.value = it
                            errorState.value = null
                        },
                        keyboardType = KeyboardType.Password,
                        visualTransformation =
                            if (showPasswordState.value) VisualTransformation.None
                            else PasswordVisualTransformation(),
                        trailingIcon =
                            if (showPasswordState.value) R.drawable.ic_visibility
                            else R.drawable.ic_visibility_off,
                        onTrailingClick = { showPasswordState.value = !showPasswordState.value },
                        invalid = errorState.value != null,
                        placeholder = "\u8bf7\u8f93\u5165",
                        imeAction = ImeAction.Go,
                        onImeAction = { submit() },
                        modifier = Modifier.focusRequester(passwordFocus),
                    )
                }

                // One errorState marks both input boxes invalid and feeds this inline error, and
                // an edit to either field clears it.
                errorState.value?.let { InlineError(it) }

                // The sign-up hint shows only in SMS mode with signupHint set and no error, so the
                // hint and an error never stack under the field.
                if (mode == LoginMode.SMS && signupHint && errorState.value == null) {
                    Text(
                        text = "未注册的手机号验证后自动注册",
                        modifier = Modifier.padding(top = 8.dp),
                        color = colors.text4,
                        style = ImType.caption,
                    )
                }

                if (mode == LoginMode.PASSWORD) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        TextLink(
                            text = "\u5fd8\u8bb0\u5bc6\u7801",
                            onClick = { forgotState.value = true },
                        )
                    }
                }

                // Password mode uses a smaller gap because the forgot-password row above already
                // adds height.
                Spacer(Modifier.height(if (mode == LoginMode.PASSWORD) 12.dp else 22.dp))

                PrimaryButton(
                    text =
                        if (mode == LoginMode.PASSWORD) {
                            // The busy label always takes precedence; in SMS mode busy beats
                            // waiting, and waiting beats the default label.
                            if (busyState.value) "正在登录…" else "登录"
                        } else {
                            if (busyState.value) "发送中…"
                            else if (waiting) "输入验证码" else "获取验证码"
                        },
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                )

                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TextLink(
                        text =
                            if (mode == LoginMode.SMS) "\u6539\u7528\u5bc6\u7801\u767b\u5f55"
                            else "\u6539\u7528\u77ed\u4fe1\u9a8c\u8bc1\u7801\u767b\u5f55",
                        onClick = onSwitch,
                    )
                }

                // The migrate link is offered only when not adding, the same rule that hides the
                // notice.
                if (!adding) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        TextLink(
                            text = "\u8fc1\u79fb\u804a\u5929\u8bb0\u5f55\u5230\u65b0\u624b\u673a",
                            onClick = onMigrate,
                        )
                    }
                }
            }

            // The agreement line writes the Boolean it reports straight into readingState. It sits
            // outside the inner column so that SpaceBetween places it at the bottom.
            AgreementLine { readingState.value = it }
        }
    }
}
