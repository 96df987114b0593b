/*
 * Draws the identity-proof sheet for a VerifyPanel.Prove and turns its inputs into VerifyFlow
 * events. The caller owns the password, code and clock state, so typed text outlives recomposition
 * and mode switches. The now value, which proveSheetTimer advances, drives the resend countdown.
 * Buttons post Send, Toggle and Ok keyed by the panel id. When the flow marks the panel closing,
 * the sheet closes itself and clears the panel.
 */
package im.app.ui.verify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImTextField
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SheetScope
import im.app.ui.components.TextLink
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.ResendTimer
import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel

@Composable
internal fun ProveSheetContent(
    prove: VerifyPanel.Prove, flow: VerifyFlow, colors: ImColors,
    password: MutableState<String>, timer: ResendTimer,
    code: MutableState<String>, now: MutableLongState, sheet: SheetScope,
) {
    // Captured here because the Ok handler runs outside composition and must dismiss the keyboard
    // before posting.
    val focus = LocalFocusManager.current
    // Keyed on closing, so the effect restarts when the flag flips. The block passed to
    // sheet.close clears the panel only while it still carries this prove id, leaving any other
    // panel untouched.
    LaunchedEffect(prove.closing) {
        if (prove.closing) {
            sheet.close {
                val p = flow._panel.value
                if (p?.id == prove.id) {
                    flow._panel.value = null
                }
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = PAGE_GUTTER, top = 24.dp, end = PAGE_GUTTER, bottom = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Exhaustive over Kind, so a new kind will not compile until it gets a title here.
        val title = when (prove.kind) {
            VerifyPanel.Kind.ENROLL -> "开启本机验证"
            VerifyPanel.Kind.DISABLE -> "关闭本机验证"
            VerifyPanel.Kind.LOGIN -> "验证身份"
        }
        Text(
            text = title, color = colors.text, style = ImType.head,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        if (prove.kind == VerifyPanel.Kind.ENROLL) {
            Text(
                text = "用手机的指纹、人脸或锁屏密码确认是你本人",
                color = colors.text3, style = ImType.caption, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        // usePassword picks exactly one input, and the other field's text stays in its state
        // holder while hidden.
        if (prove.usePassword) {
            ImTextField(
                value = password.value, onValueChange = { password.value = it },
                placeholder = "请输入登录密码",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
            )
        } else {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ImTextField(
                    value = code.value, onValueChange = { code.value = it },
                    placeholder = "请输入验证码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.weight(1f),
                )
                // Reading now.longValue makes this row recompose on each timer tick. With 42
                // seconds left the button reads 42s and is disabled, and at 0 it offers to fetch a
                // new code.
                val rem = timer.remainingSeconds(now.longValue)
                TopBarButton(
                    label = if (rem > 0) "${rem}s" else "获取验证码",
                    onClick = { flow.post(VerifyFlow.Event.Send(prove.id)) },
                    enabled = rem == 0,
                    modifier = Modifier.padding(start = 10.dp)
                        .heightIn(min = 40.dp),
                )
            }
            // The delivery hint is left out when the flow has no phone to show.
            if (prove.phone.isNotEmpty()) {
                Text(
                    text = "验证码发送至 ${prove.phone}", color = colors.text3,
                    style = ImType.note, modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        if (prove.canToggle) {
            // The label names the method you would switch to, not the current one.
            TextLink(
                text = if (prove.usePassword) "用短信验证码" else "用登录密码",
                modifier = Modifier.padding(top = 6.dp),
                onClick = { flow.post(VerifyFlow.Event.Toggle(prove.id)) },
            )
        }
        // Branch order matters, because busy overrides the kind-specific label.
        val ok = when {
            prove.busy -> "请稍候…"
            prove.kind == VerifyPanel.Kind.ENROLL -> "开启"
            else -> "确定"
        }
        // Ok carries only the active credential. With usePassword false and code 123456, password
        // is null and code is 123456; with usePassword true, the reverse holds.
        PrimaryButton(
            text = ok, modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            onClick = {
                focus.clearFocus()
                flow.post(
                    VerifyFlow.Event.Ok(
                        id = prove.id, password = password.value.takeIf { prove.usePassword },
                        code = code.value.takeUnless { prove.usePassword },
                    )
                )
            },
        )
    }
}
