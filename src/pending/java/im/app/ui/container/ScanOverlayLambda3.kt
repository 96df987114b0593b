/*
 * A single-argument callback shared by several screens: each secondary constructor fixes kind and
 * stores its arguments in s0–s6 in its own order, and invoke switches on kind and casts the slots
 * back to the types that constructor placed there. Kind 0 closes the photo picker and starts code
 * recognition on the first picked image, 1 checks permissions before starting live location
 * sharing, 2 and 4 fill a LazyListScope with sticker items and mention items, 3 applies an
 * optimistic switch toggle, and 5 handles the four-digit code for entering a nearby group. The
 * caller's MutableState objects and the IntArray counters are shared and written in place.
 */
package im.app.ui.container

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.`DatePickerKt$HorizontalMonthsList$1$2$1$1`
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSession
import im.app.AccountSessionCallbacks
import androidx.core.content.ContextCompat
import im.app.locshare.LocationShareManager
import im.app.locshare.rememberLocationShareStarterRun
import im.app.ui.chat.StickerItemsContentType
import im.app.ui.chat.StickerItemsKey
import im.app.ui.components.Toasts
import im.app.ui.components.optimisticSwitchRowEffect
import im.app.ui.conversations.MentionInboxItemContent
import im.app.ui.drive.DriveScreensCallbacks
import im.app.ui.group.nearbyGroupScreenEnter
import im.app.ui.media.MediaPickResult
import im.app.ui.theme.ImColors
import im.core.presentation.NameResolver
import im.core.presentation.TimeFormatter
import im.core.sync.SendChain
import im.data.network.AppApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 多个界面共用的单参数回调；kind 决定执行哪一段逻辑。 */
internal class ScanOverlayLambda3 private constructor(
    val kind: Int,
    val s0: Any?,
    val s1: Any?,
    val s2: Any?,
    val s3: Any?,
    val s4: Any?,
    val s5: Any?,
    val s6: Any?,
) : (Any?) -> Any? {
    // 实时位置共享的权限结果回调。
    constructor(
        context: Context,
        targetId: MutableState<Long>,
        notificationPermission: ManagedActivityResultLauncher<String, *>,
        session: AccountSession,
        shareState: MutableState<*>,
        shareManager: LocationShareManager,
        shareFlag: MutableState<*>,
    ) : this(1, targetId, notificationPermission, context, session, shareManager, shareState, shareFlag)

    // 从相册选取图片后识别其中的码。
    constructor(
        pickerOpen: MutableState<Boolean>,
        scope: CoroutineScope,
        context: Context,
        request: ScanRequest,
        torch: ScanTorch,
        frozen: MutableState<ScanFreeze?>,
        notice: MutableState<String?>,
    ) : this(0, pickerOpen, scope, context, request, torch, frozen, notice)

    // 输入 4 位数字后进入附近的群。
    constructor(
        codeInputText: MutableState<String>,
        scope: CoroutineScope,
        entering: MutableState<Boolean>,
        deferred: CompletableDeferred<*>,
        args: Array<String>?,
        api: AppApi,
        enterState: MutableState<*>,
    ) : this(5, codeInputText, scope, deferred, args, api, entering, enterState)

    // 贴纸页的列表内容。
    constructor(
        list: SnapshotStateList<*>,
        scope: CoroutineScope,
        chain: SendChain,
        onAction: Function1<*, *>,
        thirdState: MutableState<*>,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
    ) : this(2, thirdState, scope, list, chain, onAction, firstState, secondState)

    // 提及消息列表的内容。
    constructor(
        mentions: List<*>,
        map: Map<*, *>,
        onClick: Function2<*, *, *>,
        resolver: NameResolver,
        session: AccountSession,
        colors: ImColors,
        formatter: TimeFormatter,
    ) : this(4, mentions, resolver, session, colors, formatter, map, onClick)

    // 乐观更新开关的切换回调。
    constructor(
        counters: IntArray,
        scope: CoroutineScope?,
        fallbackScope: CoroutineScope,
        checkedState: MutableState<Boolean>,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
    ) : this(3, checkedState, fallbackScope, counters, scope, thirdState, firstState, secondState)

    /**
     * Each branch reads slots by position, so the casts depend on the argument order in the
     * matching constructor's this(...) call; swapping two arguments there makes the cast fail at
     * run time with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            0 -> {
                // A null result or an empty uris list still reaches the next line, so the picker
                // closes even when nothing was picked.
                val result = p1 as MediaPickResult?
                // 关闭选取器
                (this.s0 as MutableState<Boolean>).value = false
                // Only the first picked image is scanned, and with no image the callback returns
                // at once.
                val uri = result?.uris?.firstOrNull() ?: return Unit
                val request = this.s3 as ScanRequest
                val frozen = this.s5 as MutableState<ScanFreeze?>
                val notice = this.s6 as MutableState<String?>
                val context = this.s2 as Context
                val torch = this.s4 as ScanTorch
                (this.s1 as CoroutineScope).launch {
                    recognize(context, uri, request, torch, frozen, notice)
                }
            }
            1 -> {
                val context: Context = this.s2 as Context
                // Fine location is checked first, and without it only a toast is shown; neither
                // the notification permission request nor sharing happens then.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                ) {
                    val targetId: Long = (this.s0 as MutableState<Long>).value
                    val session = this.s3 as AccountSession
                    // 33+ 上需先取得通知权限，再开始共享。
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                    ) {
                        (this.s1 as ManagedActivityResultLauncher<String, *>)
                            .launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Sharing starts from this call only when notification permission is not
                        // needed or is already granted; in the launcher branch this callback
                        // starts nothing.
                        rememberLocationShareStarterRun(session, this.s5 as MutableState<*>,
                            this.s4 as LocationShareManager, this.s6 as MutableState<*>, targetId, false)
                    }
                } else {
                    Toasts.show("需要位置权限才能共享实时位置")
                }
            }
            2 -> {
                val content = p1 as LazyListScope
                // The item count, key selector and content type all come from the same list
                // instance, so keys and types line up with the items by index.
                val keySelector = AccountSessionCallbacks(0.toByte(), 9)
                val list = this.s2 as SnapshotStateList<*>
                val size = list.size
                val key = StickerItemsKey(keySelector, list, 5)
                val contentType = StickerItemsContentType(list, 7)
                val scope = this.s1 as CoroutineScope
                val firstState = this.s5 as MutableState<*>
                val secondState = this.s6 as MutableState<*>
                val chain = this.s3 as SendChain
                val onAction = this.s4 as Function1<*, *>
                val thirdState = this.s0 as MutableState<*>
                // The list is passed twice because this item-content constructor takes it in two
                // argument positions.
                val itemContent = `DatePickerKt$HorizontalMonthsList$1$2$1$1`(list, scope, chain, onAction, list,
                    thirdState, firstState, secondState)
                // The item content is wrapped as a tracked composable lambda with a fixed key
                // before it goes to items.
                content.items(size, key, contentType,
                    composableLambdaInstance(-1091073711, true, itemContent)
                        as @Composable LazyItemScope.(Int) -> Unit)
            }
            3 -> {
                val checked = p1 as Boolean
                val checkedState = this.s0 as MutableState<Boolean>
                // The switch shows the new value at once, before the effect starts, which is what
                // makes the update optimistic.
                checkedState.value = checked
                // counters[0] 为本次切换的序号，counters[1] 为进行中的请求数
                val counters = this.s2 as IntArray
                // The prefix increment gives each toggle a new, larger number: counters[0] at 2
                // becomes 3 and generation is 3, and that number goes to the effect with the
                // shared array.
                val generation = ++counters[0]
                counters[1]++
                val scope = (this.s3 as CoroutineScope?) ?: (this.s1 as CoroutineScope)
                val firstState = this.s5 as MutableState<*>
                val secondState = this.s6 as MutableState<*>
                val thirdState = this.s4 as MutableState<*>
                // Main.immediate starts the effect without re-dispatch when the caller is already
                // on the main thread.
                scope.launch(Dispatchers.Main.immediate) {
                    optimisticSwitchRowEffect(checked, counters, generation, firstState, secondState,
                        checkedState, thirdState)
                }
            }
            4 -> {
                val content = p1 as LazyListScope
                // This mirrors the sticker branch, with a different key selector and content-type
                // object over the mention list.
                val keySelector = DriveScreensCallbacks(7)
                val list = this.s0 as List<*>
                val size = list.size
                val key = PickListItemsKey(keySelector, list, 3)
                val contentType = StickerItemsContentType(list, 28)
                val colors = this.s3 as ImColors
                val formatter = this.s4 as TimeFormatter
                val map = this.s5 as Map<*, *>
                val onClick = this.s6 as Function2<*, *, *>
                val resolver = this.s1 as NameResolver
                val session = this.s2 as AccountSession
                // The item content gets the lookup map and the name, colour and time helpers so
                // that it can render each mention row.
                val itemContent = MentionInboxItemContent(list, map, onClick, resolver, session, colors, formatter)
                content.items(size, key, contentType,
                    composableLambdaInstance(-632812321, true, itemContent)
                        as @Composable LazyItemScope.(Int) -> Unit)
            }
            else -> {
                val next = p1 as String
                val codeState = this.s0 as MutableState<String>
                // The text field shows every edit, whatever its length or characters; only the
                // checks below decide whether a request is sent.
                codeState.value = next
                // 只有输入恰好 4 位数字且当前未在进入时才发起请求。
                if (next.length == 4) {
                    for (c in next) {
                        // Any non-digit ends the callback before a request: for "12a4" it returns
                        // at 'a'.
                        if (c !in '0'..'9') return Unit
                    }
                    val entering = this.s5 as MutableState<Boolean>
                    if (entering.value) return Unit
                    // The flag is set before the launch, so a second valid code typed while a
                    // request is still pending returns at the check above.
                    entering.value = true
                    val enterState = this.s6 as MutableState<*>
                    val deferred = this.s2 as CompletableDeferred<*>
                    val args = this.s3 as Array<String>?
                    val api = this.s4 as AppApi
                    (this.s1 as CoroutineScope).launch {
                        // The code text, the code state and the entering flag go to the request,
                        // together with the deferred, args, api and enterState.
                        nearbyGroupScreenEnter(deferred, args, api, next, enterState, codeState, entering)
                    }
                }
            }
        }
        // Every kind returns Unit, so the callback's return value carries no result.
        return Unit
    }
}
