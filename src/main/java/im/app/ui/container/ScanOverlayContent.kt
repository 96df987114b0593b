/*
 * Draws the full-screen scan overlay, switching between a live camera scanner and a frozen result
 * view. Live results go to onScanned, which receives frozenDelegate so it can freeze the screen.
 * Once frozen, FrozenScan replaces the camera; a picked result goes to request.onResult and then
 * dismiss runs. The caller's MutableState holders carry the shared state: frozenDelegate picks the
 * live or frozen branch, pickAlbumDelegate asks for the album picker, and noticeDelegate holds
 * toast text that ScanNoticeEffect clears. A watermark layer sits on top of everything.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.components.ImToast
import im.app.ui.components.LocalWatermarkText
import im.app.ui.components.WatermarkLayer
import im.app.ui.theme.ImType
import im.core.presentation.ScanGeometry

/**
 * 扫码蒙层内容：相机预览或冻结结果、关闭按钮、底部提示与手电/相册按钮、提示 Toast 和水印。
 */
@Composable
internal fun ScanOverlayContent(
    request: ScanRequest,
    torch: ScanTorch,
    pageOwner: LifecycleOwner,
    context: Context,
    dismiss: () -> Unit,
    frozenDelegate: MutableState<ScanFreeze?>,
    grantedDelegate: MutableState<Boolean>,
    album: Boolean,
    pickAlbumDelegate: MutableState<Boolean>,
    noticeDelegate: MutableState<String?>,
) {
    val companion = Modifier

    // 吞掉点击，避免穿透到底层页面。
    val interactionSource = remember { MutableInteractionSource() }
    // The empty handler, with no indication, lets the black backdrop take every tap silently.
    // Remembering it keeps the same lambda instance across recompositions.
    val function = remember { {} }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = interactionSource, indication = null, onClick = function)
    ) {
        val frozen = frozenDelegate.value
        val types = request.types

        // The camera runs only while permission is granted and nothing is frozen. Setting
        // frozenDelegate drops CameraScanner from composition, so the live preview is gone while a
        // frozen result is shown.
        if (grantedDelegate.value && frozen == null) {
            // The result callback is remembered per request and context, so the scanner gets a
            // stable lambda. frozenDelegate goes along so onScanned can switch the overlay to the
            // frozen view.
            CameraScanner(
                types,
                torch,
                pageOwner,
                remember(request, context) {
                    { result -> freezeScan(request, context, torch, frozenDelegate, result) }
                },
            )
        }

        if (frozen != null) {
            // The result is handed to the request before dismiss, so the caller receives it as the
            // overlay closes.
            val onResult = remember(request, dismiss) {
                { code: ScanGeometry.Code ->
                    finishScanOverlay(request, {}, ScanResult.Code(code.text, code.format))
                    dismiss()
                }
            }
            // Clearing the freeze returns to the live branch, which composes CameraScanner again
            // if permission is still granted.
            val callback = remember { { frozenDelegate.value = null } }
            FrozenScan(frozen, onResult, callback)
        } else {
            ScanLine()

            // The close button cancels the request first and then dismisses.
            val closeCallback = remember(request, dismiss) {
                {
                    finishScanOverlay(request, {}, null)
                    dismiss()
                }
            }
            // A 48dp tap area surrounds a 32dp visible circle. statusBarsPadding keeps the button
            // below the status bar.
            Box(
                companion
                    .statusBarsPadding()
                    .padding(start = 8.dp, top = 4.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClickLabel = "关闭", onClick = closeCallback),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    companion
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.88f)),
                    contentAlignment = Alignment.Center,
                ) {
                    ImIcon(R.drawable.ic_close, Color(0xFF1A1A1A), 16.dp)
                }
            }

            Column(
                companion
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // If types holds both "qr" and "barcode", the combined text is shown. If it holds
                // only "barcode", the barcode text is shown. Anything else, including an empty
                // list, falls back to the QR text.
                val label = if (types.contains("qr") && types.contains("barcode")) {
                    "识别二维码 / 条码"
                } else if (types.contains("barcode")) {
                    "识别条码"
                } else {
                    "识别二维码"
                }
                Text(label, color = Color.White.copy(alpha = 0.92f), style = ImType.caption)

                // 前置摄像头等无闪光灯时不显示手电按钮。
                val hasFlash = torch.camera?.cameraInfo?.hasFlashUnit() == true
                // The button row appears only if at least one button would show. For example, no
                // flash unit and album false hide the row entirely.
                if (hasFlash || album) {
                    Row(
                        companion
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 20.dp, end = 24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (torch.camera?.cameraInfo?.hasFlashUnit() == true) {
                            // Each tap flips torch.on. The background and icon read torch.on to
                            // show the current state: a white circle with a dark icon when on, and
                            // a translucent black circle with a white icon when off.
                            val toggleTorch = remember { { torch.on = !torch.on } }
                            Box(
                                companion
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(if (torch.on) Color.White else Color.Black.copy(alpha = 0.45f))
                                    .clickable(onClick = toggleTorch),
                                contentAlignment = Alignment.Center,
                            ) {
                                ImIcon(
                                    if (torch.on) R.drawable.ic_flashlight_off else R.drawable.ic_flashlight_on,
                                    if (torch.on) Color(0xFF1A1A1A) else Color.White,
                                    20.dp,
                                )
                            }
                        }
                        // The weighted spacer pushes the album button to the right edge, even when
                        // there is no torch button.
                        Spacer(companion.weight(1f))
                        if (album) {
                            val pickAlbum = remember {
                                {
                                    // The torch is switched off before the album is requested. The
                                    // request is made by setting pickAlbumDelegate, and whoever
                                    // holds that state acts on it.
                                    torch.on = false
                                    pickAlbumDelegate.value = true
                                }
                            }
                            Box(
                                companion
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.45f))
                                    .clickable(onClick = pickAlbum),
                                contentAlignment = Alignment.Center,
                            ) {
                                ImIcon(R.drawable.ic_image, Color.White, 20.dp)
                            }
                        }
                    }
                }
            }
        }

        val notice = noticeDelegate.value
        if (notice != null) {
            // 提示出现后延时自动清除。
            LaunchedEffect(notice) { scanOverlayClearNotice(noticeDelegate) }
            ImToast(notice)
        }

        val watermark = LocalWatermarkText.current

        // Drawn last in the Box, the watermark sits above the scanner, controls and toast.
        // systemBarsPadding keeps it clear of the system bars.
        WatermarkLayer(watermark, companion.systemBarsPadding(), true)
    }
}
