/*
 * The certificate page of an invite that needs one (a business licence, or the administrator's
 * ID card front and back). CertController keeps the form; this page picks the photos, shows each
 * slot's upload state, the recognised fields and the notes, and hands the controller's results
 * to the caller. TicketCertBackend says where photos, recognition and acceptance go: with the
 * login ticket (InviteStep) or for the signed-in account (account invites).
 */
package im.app.ui.login

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import im.app.AppGraph
import im.app.ui.components.FieldLabel
import im.app.ui.components.ImTextField
import im.app.ui.components.InlineError
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Spinner
import im.app.ui.components.Toasts
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.media.prepareContainerImage
import im.core.model.CertRecognized
import im.core.model.InviteCert
import im.core.model.InvitePending
import im.core.model.InviteSummary
import im.core.presentation.CertController
import im.core.presentation.CertPhotoStatus
import im.core.presentation.CertResult
import im.core.presentation.CertSlot
import im.core.presentation.CertState
import im.data.network.FileApiImpl
import im.data.network.OkHttpObjectStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登录页邀请用的后端：凭邀请票据识别与接受。 */
internal fun ticketCertBackend(graph: AppGraph, pending: InvitePending, invite: InviteSummary) = TicketCertBackend(
    upload = { uri ->
        val file = File(graph.media.prepareContainerImage(uri as Uri, true).path)
        try {
            // The picked uri (cast to an Android Uri) is first prepared as a local file. The
            // upload then runs three steps in order: get a token for an image/jpeg of the file's
            // size, put the file to object storage with that token, and mark the key complete.
            val files = FileApiImpl(graph.http)
            val token = files.uploadToken("image", file.name, file.length(), "image/jpeg", 0L)
            OkHttpObjectStorage(graph.okHttp).put(token, file)
            files.complete(token.objectKey)
            // The object key is what recognition and acceptance later refer to.
            token.objectKey
        } finally {
            // The prepared file is deleted whether the upload returns or throws.
            file.delete()
        }
    },
    recognize = { kind, key -> graph.authApi.inviteCertRecognize(pending.ticket, invite.inviteId, kind, key) },
    accept = { cert, review -> graph.acceptInvite(pending.ticket, invite.inviteId, cert, review) },
)

/**
 * 登录页邀请的证照页：通过即登录（[onSuccess]），票据过期或邀请失效带着提示回登录页（[onExit]）。
 */
@Composable
internal fun InviteCertPage(
    graph: AppGraph,
    pending: InvitePending,
    invite: InviteSummary,
    onBack: () -> Unit,
    onExit: (String?) -> Unit,
    onSuccess: () -> Unit,
) {
    // Keyed on invite only, so a new invite gets a new backend, while the same invite keeps the
    // first one.
    val backend = remember(invite) { ticketCertBackend(graph, pending, invite) }
    InviteCertPage(invite, backend, onBack) { result ->
        when (result) {
            // Accepted signs in. Review, an expired ticket and an unavailable invite all leave
            // with their toast, while Stay keeps the page and shows its toast if it has one.
            CertResult.Accepted -> onSuccess()
            is CertResult.InReview -> onExit(result.toast)
            is CertResult.TicketExpired -> onExit(result.toast)
            is CertResult.Unavailable -> onExit(result.toast)
            is CertResult.Stay -> result.toast?.let { Toasts.show(it) }
        }
    }
}

/** 跑证照页的一步，把结果交给 [onResult]。 */
internal fun launchCert(scope: CoroutineScope, onResult: (CertResult) -> Unit, block: suspend () -> CertResult) {
    // The step runs in the page's scope, so leaving the page cancels it and onResult is then never
    // called.
    scope.launch { onResult(block()) }
}

/** 证照页本身：类型、照片、识别出的字段和提交。 */
@Composable
fun InviteCertPage(invite: InviteSummary, backend: TicketCertBackend, onBack: () -> Unit, onResult: (CertResult) -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // state holds the last state the controller reported; before its first report,
    // controller.state is read instead.
    var state by remember { mutableStateOf<CertState?>(null) }
    // Keyed on invite, so a new invite gets a fresh controller and an empty form.
    val controller = remember(invite) { CertController(invite, backend) { state = it } }
    val s = state ?: controller.state
    // picking records which slot the picker was opened for, because GetContent returns only a uri.
    var picking by remember { mutableStateOf<CertSlot?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val slot = picking
        picking = null
        // The slot is cleared in every case, and a cancelled pick (null uri) attaches nothing.
        if (uri != null && slot != null) launchCert(scope, onResult) { controller.attach(slot, uri) }
    }
    // While a submit is running, back is not handled here.
    BackHandler(enabled = !s.submitting) { onBack() }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("上传证照", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            // Kind 2 asks for the administrator's ID card; any other kind asks for the tenant's
            // licence.
            Text(
                if (s.kind == 2) "请上传主管理员的身份证正反面" else "请上传「${invite.tenantName}」的营业执照",
                Modifier.padding(vertical = 14.dp),
                color = colors.text3,
                style = ImType.caption,
            )
            // Only tenantKind 2 offers a choice of kind, and each button is disabled while its
            // kind is the current one.
            if (invite.tenantKind == 2) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SecondaryButton("营业执照", { controller.chooseKind(1) }, Modifier.weight(1f), enabled = s.kind != 1)
                    SecondaryButton("身份证", { controller.chooseKind(2) }, Modifier.weight(1f), enabled = s.kind != 2)
                }
                Spacer(Modifier.height(12.dp))
            }
            s.slots.forEach { slot ->
                val photo = s.photos[slot]
                Box(
                    Modifier.fillMaxWidth().height(120.dp).padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(ImRadius.card)).background(colors.fillQuiet)
                        .clickable(enabled = !s.submitting) {
                            // A tap on a failed photo that still has its source retries the upload
                            // with the same serial, and a tap while uploading does nothing; any
                            // other tap opens the picker for this slot.
                            val status = photo?.status
                            if (status is CertPhotoStatus.Failed && photo.source != null) {
                                launchCert(scope, onResult) { controller.upload(slot, photo.serial, photo.source) }
                            } else if (status !is CertPhotoStatus.Uploading) {
                                picking = slot
                                pick.launch("image/*")
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    val label = when (slot) {
                        CertSlot.LICENSE -> "营业执照"
                        CertSlot.ID_FRONT -> "身份证人像面"
                        CertSlot.ID_BACK -> "身份证国徽面"
                    }
                    // Each slot shows one of four states: a prompt, a spinner, "uploaded" (or
                    // "recognising" for the slot being recognised), or the failure message.
                    when (val status = photo?.status) {
                        null -> Text("点击上传$label", color = colors.text3, style = ImType.caption)
                        CertPhotoStatus.Uploading -> Spinner()
                        is CertPhotoStatus.Ready ->
                            Text(if (s.recognizing == slot) "正在识别…" else "$label 已上传", color = colors.text, style = ImType.caption)
                        is CertPhotoStatus.Failed -> Text(status.message, color = colors.danger, style = ImType.caption)
                    }
                }
            }
            s.recognizeNote?.let { InlineError(it) }
            Spacer(Modifier.height(12.dp))
            val f = s.fields
            if (s.kind == 2) {
                CertField("姓名", f.idName) { v -> controller.edit { it.copy(idName = v) } }
                CertField("身份证号", f.idNo) { v -> controller.edit { it.copy(idNo = v) } }
            } else {
                CertField("企业名称", f.licenseName) { v -> controller.edit { it.copy(licenseName = v) } }
                CertField("统一社会信用代码", f.creditCode) { v -> controller.edit { it.copy(creditCode = v) } }
                CertField("法定代表人", f.legalPerson) { v -> controller.edit { it.copy(legalPerson = v) } }
            }
            s.nameHint?.let { Text(it, Modifier.padding(top = 6.dp), color = colors.text4, style = ImType.meta) }
            s.verifyNote?.let { InlineError(it) }
            Spacer(Modifier.height(20.dp))
            // Keys are taken only from Ready photos. For example, two ID slots with only the front
            // ready give one key, so submit stays disabled until both are ready.
            val keys = s.slots.mapNotNull { (s.photos[it]?.status as? CertPhotoStatus.Ready)?.objectKey }
            PrimaryButton(
                if (s.submitting) "正在提交…" else "提交",
                {
                    // Kind 2 sends the name and the ID number; otherwise it sends the company
                    // name, the credit code and the legal person. Every field is trimmed, and the
                    // keys follow slot order.
                    val cert = if (s.kind == 2) {
                        InviteCert(2, keys, f.idName.trim(), idNo = f.idNo.trim())
                    } else {
                        InviteCert(1, keys, f.licenseName.trim(), f.creditCode.trim(), f.legalPerson.trim())
                    }
                    // The second argument is true whenever a verification note is showing.
                    launchCert(scope, onResult) { controller.send(cert, s.verifyNote != null) }
                },
                Modifier.fillMaxWidth(),
                enabled = !s.submitting && keys.size == s.slots.size,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A label with a text field 6dp below it, and 12dp of space above the label.
 */
@Composable
internal fun CertField(label: String, value: String, onChange: (String) -> Unit) {
    FieldLabel(label, Modifier.padding(top = 12.dp))
    ImTextField(value, onChange, Modifier.padding(top = 6.dp))
}
