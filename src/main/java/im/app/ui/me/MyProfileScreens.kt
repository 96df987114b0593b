/*
 * My own profile and the account pages reached from it or from settings: the profile editor
 * (avatar, name, gender, signature, e-mail, desk phone, the read-only departments), the IM id
 * editor (once a year), changing the phone number (code to the new number, then step-up
 * verification), changing the password by SMS, the work status, and deactivating the account.
 * Writes go through MyProfile and the recovered step functions beside this file.
 */
package im.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.BulletLines
import im.app.ui.components.BusyMask
import im.app.ui.components.FieldLabel
import im.app.ui.components.ImTextField
import im.app.ui.components.InlineError
import im.app.ui.components.InputSheet
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.SheetAction
import im.app.ui.components.TopBarButton
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.verify.VerifyHost
import im.app.ui.verify.rememberVerifyFlow
import im.app.ui.verify.showing
import im.core.model.Department
import im.core.presentation.CalendarTime
import im.core.presentation.CardUi
import im.core.presentation.Deactivations
import im.core.presentation.ProfileRules
import im.core.presentation.ResendTimer
import im.core.presentation.WorkStatuses
import im.core.presentation.WorkStatuses.ClearOption
import im.data.network.UserDto
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 保存中的一项显示「保存中…」。 */
internal fun shown(saving: MutableState<Set<String>>, key: String, value: String): String =
    if (key in saving.value) "保存中…" else value

/** 个人资料：头像、名字、性别、签名、邮箱、座机、极客号、手机号、二维码，部门只读。 */
@Composable
fun MyProfileScreen(
    session: AccountSession,
    onBack: () -> Unit,
    openImId: () -> Unit,
    openPhone: () -> Unit,
    openPassword: () -> Unit,
    openMyQr: () -> Unit,
    openWorkStatus: () -> Unit,
    openAvatar: (String) -> Unit,
    pickAvatar: () -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val users by session.users.collectAsState()
    val me = users[session.userId]
    // The list starts empty and is filled through loadMyProfile, which the Unit-keyed effect runs
    // once per entry into composition. The department section stays hidden while the list is
    // empty.
    val departments = remember { mutableStateOf<List<Department>>(emptyList()) }
    // Holds the keys of the fields whose save is running. shown() swaps their row values for
    // 「保存中…」. Adding a key that is already present leaves the set unchanged.
    val saving = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Only ever set to a single EditableField name or emptied, so firstOrNull below picks the one
    // field whose input sheet is open.
    val editing = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Within this function both flags are only read and then cleared by the sheets' dismiss
    // callbacks. They are also handed to ProfileSection.
    val avatarSheet = remember { mutableStateOf(false) }
    val genderSheet = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadMyProfile(session, departments) }
    // The key is added to saving before the coroutine starts, so the row shows 「保存中…」 on the very
    // next frame. The same set is passed to saveProfileEdit together with the key.
    val save = { field: String, edit: im.data.network.ProfileEdit ->
        saving.value += field
        scope.launch { saveProfileEdit(session, edit, field, saving) }
    }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("个人资料", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Section(first = true) {
                ProfileSection(me, openImId, openPhone, openPassword, openMyQr, avatarSheet, colors, session, saving, editing, genderSheet)
            }
            Section {
                // The literal 2 in i < 2 matches this three-item list, so only TEL gets false in
                // that argument. The literal must change if the list length changes. A field reads
                // empty while the user record is not loaded, and a tap replaces any open field
                // with this one.
                listOf(EditableField.SIGNATURE, EditableField.EMAIL, EditableField.TEL).forEachIndexed { i, field ->
                    MenuRow(null, field.title, shown(saving, field.name, me?.let(field.current).orEmpty()), i < 2, false) {
                        editing.value = setOf(field.name)
                    }
                }
            }
            Section {
                // The text is computed from the wall clock at composition time, so it only changes
                // when the screen recomposes. It is empty when there is no status.
                MenuRow(null, "工作状态", me?.workStatus?.let { WorkStatuses.displayText(it, System.currentTimeMillis()) }.orEmpty(), false, false, openWorkStatus)
            }
            if (departments.value.isNotEmpty()) {
                Section(title = MyProfile.MANAGED_LABELS.first()) {
                    // Departments matching the user's main department are listed. If none match,
                    // or the user is not loaded, the first department is shown instead. For
                    // example, with departments 1 and 2 and mainDeptId 2, only department 2 is
                    // shown; with mainDeptId 5, department 1 is shown.
                    departments.value.filter { it.deptId == me?.mainDeptId }.ifEmpty { departments.value.take(1) }.forEach {
                        MenuRow(null, it.name, null, false, false, null)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The key is always an EditableField name here, since editing is only filled from field.name.
    // valueOf would throw IllegalArgumentException on any other string. The sheet opens prefilled
    // with the current value.
    editing.value.firstOrNull()?.let { key ->
        val field = EditableField.valueOf(key)
        InputSheet(
            field.title,
            me?.let(field.current).orEmpty(),
            { editing.value = emptySet() },
            { text ->
                editing.value = emptySet()
                // editing is cleared before save, so the sheet closes before the request starts.
                // canConfirm tests the untrimmed text with isNotBlank, which matches the trimmed
                // text being non-empty. validate and edit both see the trimmed text.
                save(field.name, field.edit(text.trim()))
            },
            placeholder = field.placeholder,
            canConfirm = { field.allowEmpty || it.isNotBlank() },
            error = { field.validate(it.trim()) },
        )
    }
    // "gender" is not an EditableField name, so saving it can never open an InputSheet. The two
    // actions send gender 1 for 男 and 2 for 女.
    if (genderSheet.value) {
        ActionSheet(
            { genderSheet.value = false },
            listOf(
                SheetAction("男") { save("gender", im.data.network.ProfileEdit(gender = 1)) },
                SheetAction("女") { save("gender", im.data.network.ProfileEdit(gender = 2)) },
            ),
        )
    }
    // 查看大图 passes an empty string when the user has no avatar or is not loaded.
    if (avatarSheet.value) {
        ActionSheet(
            { avatarSheet.value = false },
            listOf(
                SheetAction("查看大图") { openAvatar(me?.avatar.orEmpty()) },
                SheetAction("从相册选择") { pickAvatar() },
            ),
        )
    }
}

/** 极客号：一年只能改一次。 */
@Composable
fun ImIdScreen(session: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val users by session.users.collectAsState()
    val current = users[session.userId]?.imId.orEmpty()
    // Starts empty. prefillImId is keyed on current, so it runs again whenever the stored IM id
    // changes.
    val text = remember { mutableStateOf("") }
    // Stays 0 until loadImIdProfile fills it. It is read by imIdNextChangeText below and passed to
    // submitImId.
    val nextChangeAt = remember { mutableLongStateOf(0L) }
    val saving = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadImIdProfile(session, nextChangeAt) }
    LaunchedEffect(current) { prefillImId(current, text) }
    val normalized = ProfileRules.normalizeImId(text.value)
    // An empty field shows no error. canSave also requires a non-empty normalized value that
    // differs from the current id and no save in progress, so re-entering the current id keeps
    // saving disabled.
    val error = if (text.value.isEmpty()) null else ProfileRules.imIdError(normalized)
    val canSave = error == null && normalized.isNotEmpty() && normalized != current && !saving.value
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // canSave and confirm are handed to imIdSaveAction. The confirm dialog below appears once
        // confirm is true.
        SecondaryAppBar("极客号", onBack, actions = { imIdSaveAction(canSave, confirm) })
        Column(Modifier.padding(PAGE_GUTTER)) {
            ImTextField(text.value, { text.value = it }, placeholder = "字母开头，6–20 位")
            error?.let { InlineError(it) }
            // Uses the current time at composition and the system zone. A null result falls back
            // to the general hint.
            val next = ProfileRules.imIdNextChangeText(nextChangeAt.longValue, System.currentTimeMillis(), java.time.ZoneId.systemDefault())
            Text(
                if (next != null) "$next 之后才能再次修改" else "极客号一年只能修改一次，别人可以通过极客号找到你",
                Modifier.padding(top = 10.dp),
                color = colors.text4,
                style = ImType.caption,
            )
        }
    }
    if (confirm.value) {
        // The dialog shows the normalized value, which is exactly what submitImId receives.
        AskDialog("修改极客号", "改为「$normalized」？一年内不能再改。", "修改", {
            confirm.value = false
            // saving is set before launch, so canSave turns false and BusyMask covers the screen,
            // which keeps a second submit from starting while the first runs.
            saving.value = true
            scope.launch { submitImId(session, normalized, onBack, nextChangeAt, saving) }
        }, { confirm.value = false })
    }
    if (saving.value) BusyMask()
}

/** 更换手机号：新号码收验证码，提交时先验证身份。 */
@Composable
fun ChangePhoneScreen(graph: AppGraph, session: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // The verification flow is passed into submitPhoneChange. VerifyHost at the end renders it.
    val flow = rememberVerifyFlow(graph, session)
    val phone = remember { mutableStateOf("") }
    // The number the last code was sent to. Together with the field value, it decides both the
    // countdown shown and whether submitting is allowed.
    val sentTo = remember { mutableStateOf("") }
    // 0 means no code has been sent yet. Each new value restarts the countdown effect below.
    val sentAt = remember { mutableLongStateOf(0L) }
    // Starts at 60 and is handed to sendPhoneChangeCode together with sentAt.
    val retryAfter = remember { mutableStateOf(60) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Rebuilt on every composition from sentAt and retryAfter. The effect captures the instance
    // current when sentAt last changed.
    val timer = ResendTimer(sentAt.longValue, retryAfter.value)
    LaunchedEffect(sentAt.longValue) { changePhoneCountdown(timer, now) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("更换手机号", onBack)
        Column(Modifier.padding(PAGE_GUTTER)) {
            FieldLabel("新手机号")
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Input goes through CardUi.phoneInput, and any edit clears the error.
                ImTextField(
                    phone.value, { phone.value = CardUi.phoneInput(it); error.value = "" }, Modifier.weight(1f),
                    placeholder = "请输入", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                // The countdown applies only while the field still holds the number the code went
                // to. For example, if a code went to one number with 40 s left and the user types
                // another valid number, left is 0 and a code can be requested at once.
                val left = if (sentTo.value == phone.value) timer.remainingSeconds(now.longValue) else 0
                TopBarButton(if (left > 0) "${left}s" else "获取验证码", CardUi.isPhoneValid(phone.value) && left == 0 && !busy.value, Modifier.padding(start = 10.dp)) {
                    // busy is set before the coroutine starts, which disables both buttons until
                    // sendPhoneChangeCode finishes.
                    busy.value = true
                    error.value = ""
                    scope.launch { sendPhoneChangeCode(session, phone, sentTo, sentAt, retryAfter, code, error, busy) }
                }
            }
            FieldLabel("验证码", Modifier.padding(top = 16.dp))
            // Only digits are kept and cut to six. For example, pasting "12-34 5678" gives
            // "123456".
            ImTextField(
                code.value, { code.value = it.filter(Char::isDigit).take(6); error.value = "" }, Modifier.padding(top = 6.dp),
                placeholder = "6 位验证码", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            if (error.value.isNotEmpty()) InlineError(error.value)
            Spacer(Modifier.height(24.dp))
            // Enabled only when a code was sent to exactly the number now in the field, the code
            // has six digits and nothing is running. Changing the number after sending disables
            // it.
            PrimaryButton(
                if (busy.value) "请稍候…" else "确定更换",
                {
                    busy.value = true
                    error.value = ""
                    // submitPhoneChange receives the flow, so the step-up verification happens
                    // inside this call.
                    scope.launch { submitPhoneChange(flow, session, onBack, phone, code, error, busy) }
                },
                Modifier.fillMaxWidth(),
                enabled = sentTo.value == phone.value && sentTo.value.isNotEmpty() && code.value.length == 6 && !busy.value,
            )
        }
    }
    // The mask is hidden while the verification flow is showing, so the mask does not cover the
    // verify UI.
    if (busy.value && !flow.showing()) BusyMask()
    VerifyHost(flow)
}

/** 修改密码：验证码发到本机号码，填验证码和新密码。 */
@Composable
fun ChangePasswordScreen(session: AccountSession, graph: AppGraph, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val users by session.users.collectAsState()
    // A user record with a null phone falls back to the cached session phone, then to an empty
    // string. A record with an empty phone does not fall back.
    val phone = users[session.userId]?.phone ?: graph.sessions.cached?.phone.orEmpty()
    // Gates the confirm button. Within this screen only sendPasswordCode receives it.
    val sent = remember { mutableStateOf(false) }
    val sentAt = remember { mutableLongStateOf(0L) }
    val retryAfter = remember { mutableStateOf(60) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val timer = ResendTimer(sentAt.longValue, retryAfter.value)
    LaunchedEffect(sentAt.longValue) { runResendCountdown(timer, now) }
    // An empty password shows no rule error. The confirm button stays disabled because it also
    // requires a non-empty password.
    val passwordError = if (password.value.isEmpty()) null else ProfileRules.passwordError(password.value)
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("修改密码", onBack)
        Column(Modifier.padding(PAGE_GUTTER)) {
            Text("验证码将发送至 ${CardUi.maskedPhone(phone)}", color = colors.text3, style = ImType.caption)
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                ImTextField(
                    code.value, { code.value = it.filter(Char::isDigit).take(6); error.value = "" }, Modifier.weight(1f),
                    placeholder = "6 位验证码", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // There is no number comparison here, so the countdown always applies to the one
                // phone number.
                val left = timer.remainingSeconds(now.longValue)
                TopBarButton(if (left > 0) "${left}s" else "获取验证码", left == 0 && !busy.value, Modifier.padding(start = 10.dp)) {
                    busy.value = true
                    error.value = ""
                    scope.launch { sendPasswordCode(graph.authApi, phone, sent, sentAt, retryAfter, code, error, busy) }
                }
            }
            FieldLabel("新密码", Modifier.padding(top = 16.dp))
            // The local rule error takes precedence over the server error, and the two share one
            // InlineError slot. Any edit to the password clears the server error.
            ImTextField(
                password.value, { password.value = it; error.value = "" }, Modifier.padding(top = 6.dp),
                placeholder = "至少 8 位，包含字母和数字",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
            )
            (passwordError ?: error.value.ifEmpty { null })?.let { InlineError(it) }
            Spacer(Modifier.height(24.dp))
            // Needs a code request to have been made, six digits, a non-empty password that passes
            // the rules, and nothing running.
            PrimaryButton(
                if (busy.value) "请稍候…" else "确定",
                {
                    busy.value = true
                    error.value = ""
                    // The request goes through graph.authApi, not the session.
                    scope.launch { submitPasswordChange(graph.authApi, onBack, code, password, error, busy) }
                },
                Modifier.fillMaxWidth(),
                enabled = sent.value && code.value.length == 6 && password.value.isNotEmpty() && passwordError == null && !busy.value,
            )
        }
    }
}

/** 工作状态：预置几种或自定义文字，什么时候自动清除；也可以清除当前状态。 */
@Composable
fun WorkStatusScreen(session: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val users by session.users.collectAsState()
    val me = users[session.userId]
    val inited = remember { mutableStateOf(false) }
    val kind = remember { mutableStateOf<String?>(null) }
    val customText = remember { mutableStateOf("") }
    // The default auto-clear choice is the end of today. customAt stays 0 until LeaveTypeSection
    // sets it.
    val clear = remember { mutableStateOf(ClearOption.TODAY_END) }
    val customAt = remember { mutableLongStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val clearSheet = remember { mutableStateOf(false) }
    // Keyed on me, so the draft initializer runs again whenever the user record changes. inited is
    // handed over along with the draft states.
    LaunchedEffect(me) { WorkStatusDraftInit(me, inited, kind, customText, clear, customAt).initialize() }
    // Read once per composition and shared by the expiry calculation, LeaveTypeSection and the
    // active-status check.
    val now = System.currentTimeMillis()
    val textError = if (kind.value == "custom") WorkStatuses.customTextError(customText.value) else null
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("工作状态", onBack, actions = {
            TopBarButton("完成", kind.value != null && textError == null && !busy.value, Modifier.padding(end = 12.dp)) {
                // The enabled flag already requires a kind, so this guard only returns if kind was
                // cleared between composition and the tap.
                val k = kind.value ?: return@TopBarButton
                // NEVER sends 0. TODAY_END sends the start of tomorrow, which is the midnight that
                // ends today. WEEK_END sends the start of the day seven days after
                // CalendarTime.weekStart of today. CUSTOM sends customAt unchanged, so an unset
                // customAt sends 0, the same value NEVER sends.
                val expireAt = when (clear.value) {
                    ClearOption.NEVER -> 0L
                    ClearOption.TODAY_END -> CalendarTime.dayStart(CalendarTime.dateOf(now).plusDays(1))
                    ClearOption.WEEK_END -> CalendarTime.dayStart(CalendarTime.weekStart(CalendarTime.dateOf(now)).plusDays(7))
                    ClearOption.CUSTOM -> customAt.longValue
                }
                // kind is set in this function only from PRESETS or to "custom". A kind with no
                // matching preset would make first throw NoSuchElementException. Custom text is
                // sent trimmed.
                val text = if (k == "custom") customText.value.trim() else WorkStatuses.PRESETS.first { it.kind == k }.text
                busy.value = true
                scope.launch {
                    // The body carries kind, text and expire_at, and the reply is parsed as a
                    // UserDto. runWorkStatus gets the success toast text, onBack and busy.
                    runWorkStatus(session, {
                        session.userApi.http.put(
                            "/users/me/work-status",
                            buildJsonObject {
                                put("kind", k)
                                put("text", text)
                                put("expire_at", expireAt)
                            },
                            UserDto.serializer(),
                        )
                    }, "状态已设置", onBack, busy)
                }
            }
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Section(first = true) {
                // Preset rows pass true as the fourth argument and the final 自定义 row passes false.
                // The rows are disabled while busy.
                WorkStatuses.PRESETS.forEach { preset ->
                    ChoiceRow(preset.text, kind.value == preset.kind, !busy.value, true) { kind.value = preset.kind }
                }
                ChoiceRow("自定义", kind.value == "custom", !busy.value, false) { kind.value = "custom" }
            }
            if (kind.value == "custom") {
                Column(Modifier.fillMaxWidth().background(colors.surface).padding(PAGE_GUTTER)) {
                    ImTextField(customText.value, { customText.value = it }, placeholder = "说说你的状态")
                    textError?.let { InlineError(it) }
                }
            }
            // LeaveTypeSection gets clearSheet, and the sheet at the bottom appears once it is
            // true.
            Section { LeaveTypeSection(focus, now, clear, customAt, busy, clearSheet) }
            // 清除状态 is listed only when WorkStatuses.active finds a status still active at now.
            if (me?.workStatus?.let { WorkStatuses.active(it, now) } != null) {
                Section {
                    MenuRow(null, "清除状态", null, false, true) {
                        busy.value = true
                        scope.launch { runWorkStatus(session, { session.userApi.clearWorkStatus() }, "状态已清除", onBack, busy) }
                    }
                }
            }
        }
    }
    if (clearSheet.value) {
        // The picked option replaces clear. Only options other than CUSTOM can be picked here.
        ClearOptionSheet(clear.value, { clearSheet.value = false }) { option -> clear.value = option }
    }
    if (busy.value) BusyMask()
}

/** 自动清除时间：列出除「自定义」外的选项，当前的打勾；选中后收起。 */
@Composable
fun ClearOptionSheet(current: ClearOption, onDismiss: () -> Unit, onPick: (ClearOption) -> Unit) {
    val colors = LocalImColors.current
    ImBottomSheet(onDismiss) { sheet ->
        Text(
            "自动清除",
            Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
            color = colors.text3,
            style = ImType.caption,
        )
        // CUSTOM is left out, so this sheet can never select it.
        val options = ClearOption.entries.filter { it != ClearOption.CUSTOM }
        // Each pick goes through sheet.dismiss with onPick as its callback, instead of calling
        // onPick directly.
        options.forEachIndexed { i, option ->
            ChoiceRow(option.label, option == current, true, i < options.lastIndex) { sheet.dismiss { onPick(option) } }
        }
    }
}

/** 注销账号：选范围、看说明、短信验证码；已在冷静期时显示生效时间并可撤销。 */
@Composable
fun DeactivateScreen(graph: AppGraph, session: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val identities by graph.identityList.collectAsState()
    LaunchedEffect(Unit) { deactivateScreenRefreshIdentity(graph) }
    // Step 0 chooses the scope, step 1 shows the notes and code entry, and step 2 is forced
    // whenever a deactivation is pending.
    val step = remember { mutableIntStateOf(0) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val chosen = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val sentAt = remember { mutableLongStateOf(0L) }
    val retryAfter = remember { mutableIntStateOf(60) }
    // Read below with a cast to String?, so it must only ever hold null or a String.
    val error = remember { mutableStateOf<Any?>(null) }
    // Compared only with true, so false, null or any other value counts as idle.
    val busy = remember { mutableStateOf<Any?>(false) }
    val pending = identities?.deactivation
    val personalName = identities?.let { Deactivations.personalNameOf(it.items) }.orEmpty()
    // This runs during composition. The when below tests pending first in any case, so the pending
    // page wins over any step.
    if (pending != null) step.intValue = 2
    LaunchedEffect(step.intValue) { deactivateScreenPoll(step, now) }
    // Rebuilt with each new sentAt, so every code request restarts the countdown.
    LaunchedEffect(sentAt.longValue) { runResendCountdown(ResendTimer(sentAt.longValue, retryAfter.intValue), now) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("注销账号", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            when {
                pending != null -> {
                    Column(Modifier.fillMaxWidth().background(colors.surface).padding(PAGE_GUTTER)) {
                        // personalName is empty when identities have not loaded.
                        Text("已申请" + Deactivations.scopeLabel(pending.scope, personalName), color = colors.text, style = ImType.head)
                        Text(
                            im.core.presentation.OrgTree.ymd(pending.at, java.time.ZoneId.systemDefault()) + " 生效，之前可以撤销",
                            Modifier.padding(top = 8.dp),
                            color = colors.text3,
                            style = ImType.caption,
                        )
                        Spacer(Modifier.height(20.dp))
                        // The button is disabled only while busy is exactly true.
                        PrimaryButton("撤销注销", {
                            busy.value = true
                            scope.launch {
                                try {
                                    graph.cancelDeactivate()
                                    im.app.ui.components.Toasts.show("已撤销注销")
                                    // Returns to the scope list. If identities still report a
                                    // pending deactivation, the line above forces step 2 again on
                                    // the next composition.
                                    step.intValue = 0
                                } catch (e: java.util.concurrent.CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    im.app.ui.components.Toasts.show(Deactivations.error(e, personalName))
                                } finally {
                                    busy.value = false
                                }
                            }
                        }, Modifier.fillMaxWidth(), enabled = busy.value != true)
                    }
                }
                step.intValue == 0 -> {
                    Section(first = true, title = "注销范围") {
                        // Falls back to the single scope "account" while identities are not
                        // loaded.
                        val scopes = identities?.let { Deactivations.scopes(it.items) } ?: listOf("account")
                        scopes.forEachIndexed { i, s ->
                            ChoiceRow(Deactivations.scopeLabel(s, personalName), chosen.value == s, true, i < scopes.lastIndex) { chosen.value = s }
                        }
                    }
                    PrimaryButton("下一步", { step.intValue = 1 }, Modifier.fillMaxWidth().padding(PAGE_GUTTER), enabled = chosen.value != null)
                }
                else -> {
                    // Defaults to "account" when no scope was chosen.
                    val s = chosen.value ?: "account"
                    Column(Modifier.fillMaxWidth().background(colors.surface).padding(PAGE_GUTTER)) {
                        Text(Deactivations.scopeLabel(s, personalName), color = colors.text, style = ImType.head)
                        // "account" gets NOTES_ACCOUNT, and every other scope gets NOTES_PERSONAL.
                        BulletLines(
                            if (s == "account") Deactivations.NOTES_ACCOUNT else Deactivations.NOTES_PERSONAL,
                            ImType.caption, colors.text2, colors.text4, Modifier.padding(top = 10.dp),
                        )
                        Text("注销有 7 天冷静期，期间登录即撤销。", Modifier.padding(top = 10.dp), color = colors.text3, style = ImType.caption)
                        Spacer(Modifier.height(16.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ImTextField(
                                code.value, { code.value = it.filter(Char::isDigit).take(6); error.value = null }, Modifier.weight(1f),
                                placeholder = "6 位验证码", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            )
                            val left = ResendTimer(sentAt.longValue, retryAfter.intValue).remainingSeconds(now.longValue)
                            // The tap handler is a DeactivateScreenLaunchLambda built from the
                            // shared states. The button is enabled only when no countdown remains
                            // and busy is not true.
                            TopBarButton(if (left > 0) "${left}s" else "获取验证码", left == 0 && busy.value != true, Modifier.padding(start = 10.dp),
                                DeactivateScreenLaunchLambda(graph, retryAfter, sentAt, scope, error, busy, personalName, true))
                        }
                        (error.value as String?)?.let { InlineError(it) }
                        Spacer(Modifier.height(20.dp))
                        PrimaryButton(
                            "申请注销",
                            {
                                // deactivateScreenLaunchBusy receives the shared busy, error and
                                // timer states. The deactivate call gets the entered code and the
                                // chosen scope s.
                                deactivateScreenLaunchBusy(scope, error, busy, personalName, sentAt, retryAfter) {
                                    deactivateScreenDeactivate(graph, code, s, "")
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = code.value.length == 6 && busy.value != true,
                        )
                    }
                }
            }
        }
    }
    // The mask shows only while busy is exactly true.
    if (busy.value == true) BusyMask()
}
