/*
 * Keeps the cert form state for one invite and drives photo upload, recognition and submission
 * through the backend. Every change goes through setState, which replaces the state and then
 * notifies onChange. Each attached photo takes a fresh serial from a counter. After each
 * suspending backend call, the code checks that this serial still matches the slot's photo, so
 * results for a replaced or removed photo are dropped. Ticket codes 2015 and 2016 return the
 * terminal CertResult values, while other failures return Stay with a message or set a note in the
 * state.
 */
package im.core.presentation

import im.app.ui.login.TicketCertBackend
import im.core.model.ApiException
import im.core.model.CertRecognized
import im.core.model.InviteCert
import im.core.model.InviteSummary
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 证照填写状态机。
 *
 * [send] 提交证照；过期/暂不可用等终态通过返回的 [CertResult] 告知调用方，其他业务码映射为提示文案。
 */
public class CertController(
    summary: InviteSummary,
    private val backend: TicketCertBackend,
    private val onChange: (CertState) -> Unit,
) {
    public var state: CertState = CertState(summary, 1, emptyMap(), CertFields(), null, null, false, null)
        private set
    /**
     * Only increases. Each attach takes the next value, so the first photo gets 1 and a
     * replacement in the same slot gets a higher one.
     */
    private var serial: Int = 0
    /**
     * Holds the cert whose submission got a 9505 reply while mismatches were not allowed.
     */
    private var verifyCert: InviteCert? = null

    public fun setState(next: CertState) { state = next; onChange.invoke(next) }
    /**
     * Does nothing when the slot is empty or holds a newer photo, so a late upload result cannot
     * overwrite the newer photo's status.
     */
    public fun setStatus(slot: CertSlot, photoSerial: Int, status: CertPhotoStatus) {
        val photo = state.photos[slot] ?: return
        if (photo.serial != photoSerial) return
        setState(state.copy(photos = state.photos + (slot to photo.copy(status = status))))
    }

    public fun current(slot: CertSlot, photoSerial: Int): Boolean =
        state.photos[slot]?.serial == photoSerial

    /** 选了新图后调用：登记照片并开始上传。 */
    public suspend fun attach(slot: CertSlot, localFile: Any?): CertResult {
        // While submitting, no photo is registered and no serial is used up.
        if (state.submitting) return CertResult.Stay(null)
        val photoSerial = ++serial
        val photo = CertPhoto(source = localFile, serial = photoSerial, status = CertPhotoStatus.Uploading)
        // Replacing the photo under recognition clears the flag. Recognition of another slot keeps
        // its flag.
        val busy = if (state.recognizing == slot) null else state.recognizing
        // The note is kept only when the back of the ID is attached, because that slot never
        // starts recognition.
        setState(state.copy(photos = state.photos + (slot to photo), recognizing = busy, recognizeNote = if (slot == CertSlot.ID_BACK) state.recognizeNote else null))
        return upload(slot, photoSerial, localFile)
    }

    /** 只有租户两种证照都可交时才能切换。 */
    public fun chooseKind(kind: Int) {
        val s = state
        // Also a no-op while submitting, for kinds other than 1 and 2, and for the current kind.
        if (s.invite.tenantKind == 2 && !s.submitting && (kind == 1 || kind == 2) && kind != s.kind) {
            setState(s.copy(kind = kind))
        }
    }

    public fun edit(change: (CertFields) -> CertFields) {
        // The lambda receives the current fields and returns the replacement.
        if (state.submitting) return
        setState(state.copy(fields = change(state.fields)))
    }

    public suspend fun upload(slot: CertSlot, photoSerial: Int, localFile: Any?): CertResult {
        val key: String = try {
            backend.upload(localFile)
        } catch (e: CancellationException) {
            throw e
        } catch (e: CertImageUnreadable) {
            // 图片读不出来：撤掉这张照片。
            if (!current(slot, photoSerial)) return CertResult.Stay(null)
            val recognizing = state.recognizing
            setState(state.copy(photos = state.photos - slot, recognizing = if (recognizing == slot) null else recognizing))
            return CertResult.Stay("图片读取失败，请换一张")
        } catch (e: Exception) {
            // Errors other than ApiException have no code and get the generic retry text.
            val code = (e as? ApiException)?.code
            // These return before setStatus, so the photo keeps its Uploading status.
            when (code) {
                2015 -> return CertResult.TicketExpired()
                2016 -> return CertResult.Unavailable()
            }
            setStatus(
                slot, photoSerial,
                CertPhotoStatus.Failed(
                    when (code) {
                        6000 -> "图片太大，请换一张"
                        6001 -> "不支持这种图片，请换一张"
                        1004 -> "上传太频繁，请稍后点按重试"
                        else -> "上传失败，点按重试"
                    },
                ),
            )
            return CertResult.Stay(null)
        }
        // The photo may have been replaced or removed during the upload. In that case the key is
        // discarded.
        if (!current(slot, photoSerial)) return CertResult.Stay(null)
        setStatus(slot, photoSerial, CertPhotoStatus.Ready(key))
        // 身份证背面不做识别。
        if (slot != CertSlot.ID_BACK) return recognize(slot, photoSerial, key)
        return CertResult.Stay(null)
    }

    public suspend fun recognize(slot: CertSlot, photoSerial: Int, key: String): CertResult {
        // The flag is set before the call and is cleared on every path that still owns the photo.
        setState(state.copy(recognizing = slot, recognizeNote = null))
        val r: CertRecognized = try {
            backend.recognize(slot.kind, key)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val code = (e as? ApiException)?.code
            // Only the current photo clears the flag. A newer attach has already reset it.
            if (current(slot, photoSerial)) setState(state.copy(recognizing = null))
            return when (code) {
                2015 -> CertResult.TicketExpired()
                2016 -> CertResult.Unavailable()
                else -> {
                    if (current(slot, photoSerial)) setState(state.copy(recognizeNote = if (code == 9506) "没认出证照，请拍清楚一点" else "暂时不能自动识别，请手动填写"))
                    CertResult.Stay(null)
                }
            }
        }
        if (!current(slot, photoSerial)) return CertResult.Stay(null)
        // 识别结果全为空时给出提示，不改字段。
        if (r.name.isBlank() && r.creditCode.isBlank() && r.legalPerson.isBlank() && r.idNo.isBlank()) {
            setState(state.copy(recognizing = null, recognizeNote = "没认出证照，请拍清楚一点"))
            return CertResult.Stay(null)
        }
        val f = state.fields
        // Each recognized value is trimmed or cleaned, and an empty result keeps the typed value.
        // So a blank name with a found ID number changes only idNo.
        val fields = if (slot.kind == 2) {
            f.copy(
                idName = r.name.trim().ifEmpty { f.idName },
                idNo = CertRules.cleanCode(r.idNo).ifEmpty { f.idNo },
            )
        } else {
            f.copy(
                licenseName = r.name.trim().ifEmpty { f.licenseName },
                creditCode = CertRules.cleanCode(r.creditCode).ifEmpty { f.creditCode },
                legalPerson = r.legalPerson.trim().ifEmpty { f.legalPerson },
            )
        }
        setState(state.copy(fields = fields, recognizing = null))
        return CertResult.Stay(null)
    }

    public suspend fun send(cert: InviteCert, allowVerifyMismatch: Boolean): CertResult {
        // Clears any earlier mismatch note before the new attempt.
        setState(state.copy(submitting = true, verifyNote = null))
        return try {
            backend.accept(cert, allowVerifyMismatch)
            // Submitting is reset on every path, including cancellation, so the form never stays
            // locked.
            setState(state.copy(submitting = false))
            CertResult.Accepted
        } catch (e: CancellationException) {
            setState(state.copy(submitting = false))
            throw e
        } catch (e: Exception) {
            setState(state.copy(submitting = false))
            val ex = e as? ApiException
            val code = ex?.code
            val detail = ex?.detail ?: ""
            // Read after the reset and used only to choose the wording for a cert.name error.
            val kind = state.kind

            fun mapTicket(): CertResult? = when (code) {
                2015 -> CertResult.TicketExpired()
                2016 -> CertResult.Unavailable()
                else -> null
            }

            return when {
                // When mismatches are already allowed, a 9505 reply falls through to the generic
                // text that shows the code.
                code == 9505 && !allowVerifyMismatch -> {
                    verifyCert = cert
                    setState(state.copy(verifyNote = (ex?.strings?.get("verify_note") as? String ?: "").trim().ifEmpty { "证照信息与工商登记不一致" }))
                    CertResult.Stay(null)
                }
                // Every photo is marked Failed so that the user uploads again. This branch comes
                // before the 1000 detail mapping, so a file_keys detail never gets field text.
                code == 6002 || (code == 1000 && detail.contains("file_keys")) -> {
                    setState(state.copy(photos = state.photos.mapValues { (_, p) -> p.copy(status = CertPhotoStatus.Failed("上传失败，点按重试")) }))
                    CertResult.Stay("图片没有上传完成，请点图片重新上传")
                }
                mapTicket() != null -> mapTicket()!!
                code == 2025 -> CertResult.InReview()
                code == 2024 -> CertResult.Stay("请上传证照后再提交")
                // The checks run in order and the first match wins. A detail naming both
                // credit_code and id_no gets the credit code text.
                code == 1000 -> CertResult.Stay(
                    when { detail.contains("credit_code") -> "统一社会信用代码不对，请核对"; detail.contains("legal_person") -> "法定代表人不对，请核对"; detail.contains("id_no") -> "身份证号不对，请核对"; detail.contains("cert.name") -> if (kind == 2) "姓名不对，请核对" else "企业名称不对，请核对"; detail.contains("cert.kind") -> "这家企业只能交营业执照"; else -> "证照信息不对，请核对后再提交" },
                )
                code == 9504 -> CertResult.Stay("这家企业的统一社会信用代码已在示例应用开通过，请核对证照")
                else -> CertResult.Stay(
                    when {
                        code == 1004 -> "提交次数太多，请稍后再试"
                        code == 1005 || code == 1006 -> "服务器暂时出了点问题，请稍后再试"
                        // A null code means the error was not an ApiException. An IOException gets
                        // the network text, and anything else suggests updating the app.
                        code == null -> (if (e is IOException) "网络不可用，请稍后再试" else "没有成功，请更新到最新版本后再试")
                        else -> "没有成功，请稍后再试（$code）"
                    },
                )
            }
        }
    }

}
