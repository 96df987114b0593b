/*
 * Bundles many unrelated two-argument callbacks into one Function2, where `$r8$classId` picks the
 * body and `f$0` holds the one captured value. Most bodies take the composer from p1, ignore p2,
 * and call one function with the captured value, the composer and updateChangedFlags(1), then
 * return Unit. The other bodies update assistant typing state, start a voice send, index a list,
 * or set up a map's location layer. Others compare or search text, or check a coroutine context
 * element against a collector's context. A classId paired with a captured value of the wrong type
 * fails with ClassCastException at the cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import im.app.ui.chat.ResultsFooter
import im.app.ui.login.AgreementLine
import im.app.ui.scan.WebPreviewAskHost
import com.amap.api.maps.AMap
import com.amap.api.maps.model.MyLocationStyle
import im.app.media.AttachmentImage
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.assistant.TenantBlock
import im.app.ui.chat.ChatViewModel
import im.app.ui.chat.HistoryResults
import im.app.ui.components.SectionGap
import im.app.ui.drive.ConflictSheet
import im.app.ui.drive.DriveUploader
import im.app.ui.media.DownloadProgress
import im.app.ui.media.PdfDoc
import im.app.ui.scan.WebPreviewAsks
import im.core.presentation.OpenWithApp
import im.core.protocol.AssistantApp
import im.core.protocol.AssistantTenantUsage
import im.core.protocol.AssistantTurn
import im.core.jsapi.UrlGuard
import im.data.network.GroupEntryApi
import java.io.File
import java.text.Collator
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import okhttp3.RequestBody

/**
 * Several two-argument lambda bodies merged into one class; `$r8$classId` selects the body.
 */
@OptIn(InternalCoroutinesApi::class)
class `MainActivityKt$$ExternalSyntheticLambda4`(
    @JvmField val `f$0`: Any?,
    @JvmField val `$r8$classId`: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Takes a middle Int and ignores it, so a three-argument call builds the same object as the
   * primary constructor.
   */
  constructor(captured: Any?, unused: Int, classId: Int) : this(captured, classId)

  /**
   * Each branch casts its own arguments, so the Any? parameters give no compile-time check, and
   * the branch must match the classId chosen at construction.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? = when (`$r8$classId`) {
    0 -> {
      val appRoot: ImApplication = `f$0` as ImApplication
      val composer: ComposerImpl = p1 as ComposerImpl
      // Every composer branch derives its flag argument from the constant 1, so none of them
      // passes on change state from the caller.
      val invocations: Int = updateChangedFlags(1)
      (::AppRoot as (ImApplication, Composer, Int) -> Unit)(appRoot, composer, invocations)
      Unit
    }

    1 -> {
      val appLogo: AssistantApp = `f$0` as AssistantApp
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::AppLogo as (AssistantApp, Composer, Int) -> Unit)(appLogo, composer, invocations)
      Unit
    }

    2 -> {
      val tenantblockUsage: AssistantTenantUsage = `f$0` as AssistantTenantUsage
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::TenantBlock as (AssistantTenantUsage, Composer, Int) -> Unit)(tenantblockUsage, composer, invocations)
      Unit
    }

    3 -> {
      val upsertTurn: AssistantTurn = p1 as AssistantTurn
      val upsertTyping: Boolean = p2 as Boolean
      val upsertTurn__viewModel: AssistantViewModel = `f$0` as AssistantViewModel
      upsertTurn__viewModel.replace(upsertTurn)
      val upsertTyping__ids: SnapshotStateList<Long> = upsertTurn__viewModel.typingIds
      // The id is added only when absent, so typingIds has no duplicates. For example, ids [4]
      // with turn 4 and typing true stay [4], and with typing false they become [].
      if (upsertTyping) if (upsertTurn.id !in upsertTyping__ids) upsertTyping__ids.add(upsertTurn.id) else Unit
      else upsertTyping__ids.remove(upsertTurn.id)
      Unit
    }

    4 -> {
      val backgroundInsets: HistoryResults = `f$0` as HistoryResults
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::ResultsFooter as (HistoryResults, Composer, Int) -> Unit)(backgroundInsets, composer, invocations)
      Unit
    }

    5 -> {
      val transfer: File = p1 as File
      val durationSec: Long = p2 as Long
      val model: ChatViewModel = `f$0` as ChatViewModel
      // The quote's seq is read before the quote is cleared, and a null quote gives 0. Clearing
      // first would always send 0.
      val ref: Long = model.quote.value?.seq ?: 0
      model.quote.value = null
      // The model's own voice send enqueues the file on the account's sendChain under model.cid.
      model.sendAudio(transfer, durationSec, ref)
      Unit
    }

    6 -> {
      val sectionGap: Modifier.Companion = `f$0` as Modifier.Companion
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (@androidx.compose.runtime.Composable { SectionGap(sectionGap) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, invocations)
      Unit
    }

    7 -> {
      val conflictSheet: DriveUploader.Ask = `f$0` as DriveUploader.Ask
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::ConflictSheet as (DriveUploader.Ask, Composer, Int) -> Unit)(conflictSheet, composer, invocations)
      Unit
    }

    8 -> {
      val backgroundInsets: AttachmentImage = `f$0` as AttachmentImage
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::Thumb as (AttachmentImage, Composer, Int) -> Unit)(backgroundInsets, composer, invocations)
      Unit
    }

    9 -> {
      val backgroundInsets: Context = `f$0` as Context
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::PermissionDenied as (Context, Composer, Int) -> Unit)(backgroundInsets, composer, invocations)
      Unit
    }

    10 -> {
      val safeCellNav: GroupEntryApi.RoomMember = `f$0` as GroupEntryApi.RoomMember
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::RoomMemberCell as (GroupEntryApi.RoomMember, Composer, Int) -> Unit)(safeCellNav, composer, invocations)
      Unit
    }

    11 -> {
      // Returns the element at index p1 of the captured list. An index outside 0 until size throws
      // IndexOutOfBoundsException.
      p1 as Int
      (`f$0` as ArrayList<*>)[p1]
    }

    12 -> {
      (`f$0` as AMap).apply {
        // The style is applied before the location layer is enabled, so it is already in place
        // when the layer turns on.
        setMyLocationStyle(MyLocationStyle().myLocationType(0).showMyLocation(true))
        setMyLocationEnabled(true)
      }
      Unit
    }

    13 -> {
      val backgroundInsets: Function1<*, *> = `f$0` as Function1<*, *>
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::AgreementLine as (Function1<*, *>, Composer, Int) -> Unit)(backgroundInsets, composer, invocations)
      Unit
    }

    14 -> {
      val progress: Int? = `f$0` as Int?
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::DownloadProgress as (Int?, Composer, Int) -> Unit)(progress, composer, invocations)
      Unit
    }

    15 -> {
      val pdfList: PdfDoc = `f$0` as PdfDoc
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::PdfList as (PdfDoc, Composer, Int) -> Unit)(pdfList, composer, invocations)
      Unit
    }

    16 -> {
      val webPreviewAskHost: WebPreviewAsks = `f$0` as WebPreviewAsks
      val composer: ComposerImpl = p1 as ComposerImpl
      val invocations: Int = updateChangedFlags(1)
      (::WebPreviewAskHost as (WebPreviewAsks, Composer, Int) -> Unit)(webPreviewAskHost, composer, invocations)
      Unit
    }

    17 -> {
      // Orders two apps by label with the captured Collator, returning a negative, zero or
      // positive result as a comparator does.
      p1 as OpenWithApp
      p2 as OpenWithApp
      (`f$0` as Collator).compare(p1.label, p2.label)
    }

    18 -> {
      p1 as CharSequence
      p2 as Int
      // Searches from index p2 for any of the captured chars and returns Pair(index, 1), or null
      // when none is found. For example, "a,b" with ',' gives Pair(1, 1) from index 0 and null
      // from index 2.
      p1.indexOfAny(`f$0` as CharArray, startIndex = p2, ignoreCase = false).takeIf {
        it >= 0
      }?.let { Pair(it, 1) }
    }

    else -> {
      // Acts as one fold step: p1 is the running count, and p2 is one context element whose key is
      // looked up in the collector's collectContext.
      var count: Int = p1 as Int
      val element: CoroutineContext.Element = p2 as CoroutineContext.Element
      val key = element.key
      val collectElement = (`f$0` as SafeCollector<*>).collectContext[key]
      // For the Job key, the emitting job must descend from the collector's job through
      // ScopeCoroutine links only, and any other chain throws.
      if (key === Job.Key) {
        val collectJob: Job? = collectElement as Job?
        // Walk up through scope coroutines until the collector's job (or a non-scope job) is reached.
        var emissionParent: Job? = element as Job
        while (true) {
          if (emissionParent == null) break
          if (emissionParent === collectJob || emissionParent !is ScopeCoroutine<*>) break
          // A null parentHandle ends the walk with null, which passes the check only when the
          // collector also has no job.
          emissionParent = emissionParent.parentHandle?.parent
        }
        if (emissionParent !== collectJob) {
          throw IllegalStateException(
              "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                  emissionParent + ", expected child of " + collectJob +
                  ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
        }
        // A Job is counted only when the collector has one, so contexts without a job skip this
        // increment.
        if (collectJob != null) count++
      } else if (element !== collectElement) {
        // An element that differs from the collector's marks a mismatch with Int.MIN_VALUE. Later
        // increments from this value keep the total negative.
        count = Int.MIN_VALUE
      } else {
        // An element identical in both contexts adds one. For example, a matching dispatcher and a
        // matching job give 2 when the collector has a job.
        count++
      }
      count
    }
  }
}
