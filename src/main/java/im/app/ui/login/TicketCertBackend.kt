package im.app.ui.login

import im.core.model.CertRecognized
import im.core.model.InviteCert

/** 证照的去处：上传一张图得到 object key，识别一张已上传的图，带证照接受邀请。 */
class TicketCertBackend(
    val upload: suspend (Any?) -> String,
    val recognize: suspend (Int, String) -> CertRecognized,
    val accept: suspend (InviteCert, Boolean) -> Unit,
)
