/*
 * Compose screens for picking images and videos, either from an in-app album grid or from the
 * system pickers, returning a MediaPickResult, or null on cancel. MediaPicker hosts everything in
 * an OverlayPage and calls its onResult only after the slide-out animation ends, so the first
 * finish call fixes the result. AlbumPage checks read permissions for each SDK level, asks for
 * missing ones, loads MediaAlbums again whenever access changes or the app comes back from the
 * background, and keeps a PickSelection capped at the request's max. Grid cells, badges, the album
 * drop-down, the bottom bar and the preview overlay all read that one selection, and only toggle
 * can change it. Results leave the page only through confirm, the cancel paths or the camera page.
 */
package im.app.ui.media

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.app.LightSystemBars
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.AppGraph
import im.app.AppProcess
import im.app.media.MediaPermissions
import im.app.media.MediaThumb
import im.app.ui.components.Divider
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.TextLink
import im.app.ui.components.Toasts
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AlbumGroup
import im.core.presentation.AlbumImage
import im.core.presentation.MediaAlbums
import im.core.presentation.CardUi
import im.core.presentation.OrgTree
import im.core.presentation.PickSelection

/**
 * Decelerating curve: it rises steeply from the start and settles gently at the end; used for the
 * overlay slide-in and the album list expansion.
 */
val EASING = CubicBezierEasing(0.2f, 0.85f, 0.25f, 1.0f)

/**
 * White 12sp text with a soft dark drop shadow, so video durations stay legible on light
 * thumbnails.
 */
val VIDEO_DURATION_STYLE =
    TextStyle(
        color = Color.White,
        fontSize = 12.sp,
        shadow = Shadow(color = Color.Black.copy(alpha = 0.6f), offset = Offset(0f, 1f), blurRadius = 3f),
    )

/**
 * One row per album, with a cover thumbnail, a name from CardUi.nameOf and the item count. The
 * active album gets the quiet fill, and the height is capped at 480dp so a long album list scrolls
 * inside the drop-down.
 */
@Composable
fun AlbumList(albums: List<AlbumGroup>, activeId: Long, albumById: Map<Long, AlbumImage>, onPick: (Long) -> Unit) {
    val colors = LocalImColors.current
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).background(colors.surface),
    ) {
        items(albums) { album ->
            val cover = albumById[album.coverId]
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .background(if (album.id == activeId) colors.fillQuiet else Color.Transparent)
                        .clickable { onPick(album.id) }
                        .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(colors.fillQuiet)) {
                    if (cover != null) {
                        AsyncImage(
                            model = MediaThumb(cover.id, cover.orientation, cover.video),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    CardUi.nameOf(album.id, albums),
                    Modifier.weight(1f),
                    color = colors.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ImType.input,
                )
                Text("${album.count}", color = colors.text3, style = ImType.caption)
            }
        }
    }
}

/**
 * Two AnimatedVisibility blocks driven by the same open flag: a full-size scrim that fades and the
 * album list that expands from the top. Because the caller places this after the grid in the same
 * Box, both draw above the photos.
 */
@Composable
fun AlbumMenu(
    open: Boolean,
    albums: List<AlbumGroup>,
    activeId: Long,
    albumById: Map<Long, AlbumImage>,
    onDismiss: () -> Unit,
    onPick: (Long) -> Unit,
) {
    val colors = LocalImColors.current
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(animationSpec = tween(durationMillis = 150)),
        exit = fadeOut(animationSpec = tween(durationMillis = 150)),
    ) {
        // The scrim covers everything outside the list, so any tap beside the list closes the menu
        // without picking.
        Box(Modifier.fillMaxSize().background(colors.scrim).clickable(onClick = onDismiss))
    }
    AnimatedVisibility(
        visible = open,
        enter = expandVertically(animationSpec = tween(durationMillis = 220, easing = EASING)),
        exit = shrinkVertically(animationSpec = tween(durationMillis = 180)),
    ) {
        AlbumList(albums, activeId, albumById, onPick)
    }
}

/**
 * In-app gallery: the permission state decides whether a skeleton, the denied screen or the grid
 * appears. The selection feeds the badges, dimming, bottom bar and preview, and confirm turns the
 * chosen ids into MediaStore content URIs.
 */
@Composable
fun AlbumPage(request: MediaPickRequest, onResult: (MediaPickResult?) -> Unit, onSystemPicker: () -> Unit) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    // Single mode (max of 1) confirms on the first tap. Multi mode opens a preview on tap and
    // toggles through the badge.
    val multi = request.max > 1
    val withVideos = request.withVideos

    fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Order matters: full image access is checked first, so PARTIAL is reported only on API 34+
    // when the user granted selected items but not READ_MEDIA_IMAGES. Below 33 the legacy storage
    // permission counts as full access.
    fun readAccess(): MediaPermissions.Access {
        val sdk = Build.VERSION.SDK_INT
        return when {
            sdk >= 33 && granted("android.permission.READ_MEDIA_IMAGES") -> MediaPermissions.Access.FULL
            sdk >= 34 && granted("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") -> MediaPermissions.Access.PARTIAL
            sdk < 33 && granted("android.permission.READ_EXTERNAL_STORAGE") -> MediaPermissions.Access.FULL
            else -> MediaPermissions.Access.DENIED
        }
    }

    // Since && binds tighter than ||, there are three alternatives: video permission on 33+;
    // user-selected access on 34+ without full images, where the selected items may include
    // videos; or legacy storage below 33. Example: API 34 with READ_MEDIA_IMAGES granted but not
    // READ_MEDIA_VIDEO gives false.
    fun readVideoAccess(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        return sdk >= 33 && granted("android.permission.READ_MEDIA_VIDEO") ||
            sdk >= 34 && granted("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") &&
            !granted("android.permission.READ_MEDIA_IMAGES") ||
            sdk < 33 && granted("android.permission.READ_EXTERNAL_STORAGE")
    }

    var access by remember { mutableStateOf(readAccess()) }
    // Without access the page is not ready and shows a skeleton until the permission dialog
    // returns, instead of flashing the denied screen.
    var ready by remember { mutableStateOf(access != MediaPermissions.Access.DENIED) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // True when videos are wanted and MediaPermissions.shouldAskVideo allows asking. While true, the video
    // hint banner is held back.
    val requestingState = remember { mutableStateOf(withVideos && MediaPermissions.shouldAskVideo(context)) }
    var requesting by requestingState
    var videoAccess by remember { mutableStateOf(readVideoAccess()) }
    // Whatever the user chose, the page becomes ready and both access values are read again.
    // reloadKey is bumped so the load effect runs even when the access value itself did not
    // change.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        requesting = false
        ready = true
        access = readAccess()
        videoAccess = readVideoAccess()
        reloadKey++
    }

    // Marks a request as pending. If launching throws, the flag is cleared so the video hint is
    // not suppressed forever.
    fun ask(permissions: Array<String>) = albumPageAsk(requestingState, launcher, permissions)

    // Runs once on entry: with no access it asks for the full set from MediaPermissions.request;
    // if only the video permission is pending, it asks just for that.
    LaunchedEffect(Unit) {
        if (access == MediaPermissions.Access.DENIED) {
            ask(MediaPermissions.request(withVideos))
        } else if (requesting) {
            ask(arrayOf("android.permission.READ_MEDIA_VIDEO"))
        }
    }
    // Counts resumes, so the reload below skips the resume that comes with first showing the page.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // the first resume is the page opening; later ones may follow a visit to the system settings
        resumes++
        if (resumes > 1) {
            access = readAccess()
            videoAccess = readVideoAccess()
            reloadKey++
        }
    }
    // The hint appears only once permission prompts have settled, videos are wanted, image access
    // is full and video access is missing. Partial access gets its own banner instead.
    val videoHint =
        if (ready && !requesting) {
            val full = access == MediaPermissions.Access.FULL
            if (withVideos && full && !videoAccess) "没有允许访问视频，这里不显示视频" else null
        } else {
            null
        }
    // null means not loaded yet, which shows a skeleton; an empty list means loaded with no items.
    var images by remember { mutableStateOf<List<AlbumImage>?>(null) }
    // Reloads when access or reloadKey changes. When access is DENIED the old list is kept, but
    // the DENIED branch hides it.
    LaunchedEffect(access, reloadKey) {
        if (access != MediaPermissions.Access.DENIED) {
            images = MediaAlbums.load(context, withVideos)
        }
    }
    // Initial album id handed to CardUi.filter and CardUi.nameOf; the album menu replaces it with
    // a picked AlbumGroup id.
    var albumId by remember { mutableStateOf(Long.MIN_VALUE) }
    var menuOpen by remember { mutableStateOf(false) }
    // Capped at request.max. The mixed flag is set when videos are allowed and switches the limit
    // toast wording.
    val selectionState = remember { mutableStateOf(PickSelection(request.max, mixed = withVideos)) }
    var selection by selectionState
    val originalState = remember { mutableStateOf(false) }
    var original by originalState
    var preview by remember { mutableStateOf<PreviewAt?>(null) }
    var camera by remember { mutableStateOf(false) }
    // Before loading this is empty, so albums, shown and byId are valid, empty collections that
    // are recomputed when the list arrives.
    val listed = images ?: emptyList()
    val albums = remember(listed) { CardUi.group(listed) }
    val shown = remember(listed, albumId) { CardUi.filter(albumId, listed) }
    val byId = remember(listed) { listed.associateBy { it.id } }
    // Runs whenever byId is rebuilt after a load. It keeps the surviving ids in their original
    // order, so badge numbers shift: selected [5, 9] with 9 gone becomes [5].
    LaunchedEffect(byId) {
        // drop selected ids that are no longer in the album
        if (images == null) return@LaunchedEffect
        val kept = selection.ids.filter { it in byId }
        if (kept.size != selection.ids.size) {
            selection = PickSelection(selection.max, kept, selection.mixed)
        }
    }

    fun toggle(id: Long) = albumPageToggle(selectionState, id)

    fun confirm(ids: List<Long>) = albumPageConfirm(onResult, request, byId, originalState, ids)

    LightSystemBars()
    // Back closes the album menu first; only a second back cancels the whole pick with null.
    BackHandler {
        if (menuOpen) menuOpen = false else onResult(null)
    }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Text(
                "取消",
                Modifier.align(Alignment.CenterStart)
                    .clickable { onResult(null) }
                    .padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                color = colors.text,
                style = ImType.input,
            )
            // The album switcher appears only with access and at least one album; otherwise the
            // title is static.
            if (access != MediaPermissions.Access.DENIED && albums.isNotEmpty()) {
                Row(
                    modifier =
                        Modifier.align(Alignment.Center)
                            .widthIn(max = 220.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors.fillQuiet)
                            .clickable { menuOpen = !menuOpen }
                            .padding(start = 12.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        CardUi.nameOf(albumId, albums),
                        Modifier.weight(1f, fill = false),
                        color = colors.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = ImType.head,
                    )
                    // The arrow turns upside down while the menu is open.
                    ImIcon(R.drawable.ic_expand_more, colors.text2, 20.dp, Modifier.rotate(if (menuOpen) 180f else 0f))
                }
            } else {
                Text(
                    if (withVideos) "选择图片或视频" else "选择图片",
                    Modifier.align(Alignment.Center),
                    color = colors.text,
                    style = ImType.head,
                )
            }
        }
        Divider()
        // With only user-selected access, "manage" asks again for the full permission set; the
        // launcher callback then rereads access and reloads.
        if (access == MediaPermissions.Access.PARTIAL) {
            Row(
                modifier =
                    Modifier.fillMaxWidth().background(colors.surfaceSunk).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("你只允许了访问部分照片", Modifier.weight(1f), color = colors.text3, style = ImType.caption)
                TextLink(text = "管理", onClick = { ask(MediaPermissions.request(withVideos)) })
            }
        }
        if (videoHint != null) {
            Row(
                modifier =
                    Modifier.fillMaxWidth().background(colors.surfaceSunk).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(videoHint, Modifier.weight(1f), color = colors.text3, style = ImType.caption)
                // If asking is still allowed the video permission is requested directly; otherwise
                // app settings open, and the resume handler picks up any change when the user
                // returns.
                TextLink(
                    text = "去开启",
                    onClick = {
                        if (MediaPermissions.shouldAskVideo(context)) {
                            ask(arrayOf("android.permission.READ_MEDIA_VIDEO"))
                        } else {
                            openAppSettings(context)
                        }
                    },
                )
            }
        }
        // The checks run in order. Not ready comes first, so while the first dialog is open the
        // page shows a skeleton rather than the denied screen, and a null list means loading.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (!ready) {
                GridSkeleton()
            } else if (access == MediaPermissions.Access.DENIED) {
                Denied(onSystemPicker)
            } else if (images == null) {
                GridSkeleton()
            } else {
                val gridState = rememberLazyGridState()
                // Switching albums jumps back to the first cell, since item positions from the old
                // album mean nothing in the new one.
                LaunchedEffect(albumId) {
                    gridState.scrollToItem(0)
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The camera cell always comes first. Its string key cannot collide with the
                    // Long ids used for image keys.
                    if (request.camera) {
                        item(key = "camera") { CameraCell { camera = true } }
                    }
                    items(shown, key = { it.id }) { image ->
                        val index = selection.ids.indexOf(image.id) + 1
                        ImageCell(
                            image = image,
                            showBadge = multi,
                            index = index,
                            dimmed = multi && index == 0 && selection.ids.size >= selection.max,
                            onClick = {
                                if (multi) {
                                    // The preview opens over the current album's items, starting
                                    // at the tapped one.
                                    preview = PreviewAt(shown, shown.indexOf(image))
                                } else {
                                    confirm(listOf(image.id))
                                }
                            },
                            onToggle = { toggle(image.id) },
                        )
                    }
                }
                // The empty message is shown only without a camera cell, since the camera cell
                // already fills the grid's first spot.
                if (shown.isEmpty() && !request.camera) {
                    Text(
                        if (withVideos) "相册里还没有图片或视频" else "相册里还没有图片",
                        Modifier.align(Alignment.Center),
                        color = colors.text4,
                        style = ImType.caption,
                    )
                }
            }
            // Drawn last in the Box so the scrim and list cover the grid and the banners above it
            // stay visible.
            AlbumMenu(
                menuOpen,
                albums,
                albumId,
                byId,
                onDismiss = { menuOpen = false },
                onPick = {
                    albumId = it
                    menuOpen = false
                },
            )
        }
        // The bottom bar exists only in multi mode with access, because single mode confirms
        // directly from the grid.
        if (multi && access != MediaPermissions.Access.DENIED) {
            Divider()
            Row(
                modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = PAGE_GUTTER),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val hasSelection = selection.count > 0
                Text(
                    "预览",
                    Modifier.clickable(enabled = hasSelection) {
                        // Previews only the selected items, in selection order, and skips ids no
                        // longer in the map.
                        preview = PreviewAt(selection.ids.mapNotNull { byId[it] }, 0)
                    }.padding(vertical = 10.dp),
                    color = if (hasSelection) colors.text else colors.text5,
                    style = ImType.input,
                )
                Spacer(Modifier.weight(1f))
                if (request.original) {
                    // The label comes from CardUi.original, given the summed size of the selected
                    // items and the current toggle state.
                    OriginalToggle(
                        checked = original,
                        label = CardUi.original(CardUi.totalBytes(selection, byId), original),
                        dark = false,
                        onClick = { original = !original },
                    )
                    Spacer(Modifier.weight(1f))
                }
                val count = selection.count
                TopBarButton(
                    label = if (count > 0) "${request.confirm}($count)" else request.confirm,
                    enabled = count > 0,
                    onClick = { confirm(selection.ids) },
                )
            }
        }
    }
    // A local copy lets the delegated state be smart-cast to non-null.
    val previewing = preview
    if (previewing != null) {
        // Shares the page's selection, toggle and original flag, so changes made in the preview
        // show up in the grid. Confirming with nothing selected sends just the item being viewed.
        PickPreview(
            previewing.images,
            previewing.start,
            selection,
            request.original,
            original,
            request.confirm,
            byId,
            ::toggle,
            { original = !original },
            { current: Long -> confirm(if (selection.ids.isEmpty()) listOf(current) else selection.ids) },
            { preview = null },
        )
    }
    // The closing flag is remembered inside this branch, so it starts false each time the camera
    // opens. The overlay clears camera only after its slide-out ends.
    if (camera) {
        var closing by remember { mutableStateOf(false) }
        OverlayPage(vertical = true, closing = closing, onClosed = { camera = false }) {
            // The camera reports straight to this page's onResult, which in MediaPicker is finish,
            // so a photo ends the whole pick.
            CameraPage(request = request, onResult = onResult, onClose = { closing = true })
        }
    }
}

/**
 * Square grid cell that opens the camera overlay.
 */
@Composable
fun CameraCell(onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(
        modifier = Modifier.aspectRatio(1f).background(colors.fillQuiet).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ImIcon(R.drawable.ic_photo_camera, colors.text2, 28.dp)
        Spacer(Modifier.height(4.dp))
        Text("拍照", color = colors.text3, style = ImType.caption)
    }
}

/**
 * White rounded button with a 32dp minimum height, for dark backgrounds such as a preview.
 */
@Composable
fun DarkConfirmButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier =
            modifier
                .heightIn(min = 32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        val colors = LocalImColors.current
        Text(text, color = colors.text, maxLines = 1, style = ImType.buttonSmall)
    }
}

/**
 * The main action opens app settings; the secondary action hands off to the system photo picker,
 * which works without these permissions.
 */
@Composable
fun Denied(onSystemPicker: () -> Unit) {
    val context = LocalContext.current
    EmptyState(
        icon = R.drawable.ic_image,
        title = "需要相册权限才能选图片",
        subtitle = "在系统设置里允许「西克兔」访问照片",
        actionLabel = "去设置开启",
        onAction = { openAppSettings(context) },
        secondaryLabel = "用系统相册选择",
        onSecondary = onSystemPicker,
    )
}

/**
 * Placeholder of 6 rows of 4 squares with the grid's 2dp gaps, so the layout does not jump when
 * the thumbnails arrive.
 */
@Composable
fun GridSkeleton() {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        repeat(6) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                repeat(4) {
                    Box(Modifier.weight(1f).aspectRatio(1f).background(colors.fillQuiet))
                }
            }
        }
    }
}

/**
 * Layers are drawn in order: thumbnail, a 20% dark tint when selected, the video icon and
 * duration, the GIF tag, the badge tap target, and finally the dimming veil, which lies over
 * everything, badge included.
 */
@Composable
fun ImageCell(
    image: AlbumImage,
    showBadge: Boolean,
    index: Int,
    dimmed: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    val colors = LocalImColors.current
    Box(Modifier.aspectRatio(1f).background(colors.fillQuiet).clickable(onClick = onClick)) {
        val video = image.video
        AsyncImage(
            model = MediaThumb(image.id, image.orientation, video),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        if (index > 0) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)))
        }
        if (video) {
            ImIcon(
                R.drawable.ic_videocam_fill,
                Color.White,
                16.dp,
                Modifier.align(Alignment.BottomStart).padding(start = 5.dp, bottom = 4.dp),
            )
            // Duration text appears only for a positive durationMs and when OrgTree.duration
            // returns a non-empty string.
            val duration =
                (if (video && image.durationMs > 0L) OrgTree.duration(image.durationMs) else "").takeIf { it.isNotEmpty() }
            if (duration != null) {
                Text(
                    duration,
                    Modifier.align(Alignment.BottomEnd).padding(end = 6.dp, bottom = 4.dp),
                    style = VIDEO_DURATION_STYLE,
                )
            }
        }
        // The GIF tag is based on a case-insensitive MIME match and appears only for still items.
        if (!video && image.mime.equals("image/gif", ignoreCase = true)) {
            Text(
                "GIF",
                Modifier.align(Alignment.BottomStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                style = ImType.tag.copy(fontSize = 9.sp),
            )
        }
        if (showBadge) {
            // A 44dp tap area around the 22dp badge, with no ripple. Being the innermost
            // clickable, it takes the tap, so tapping the badge toggles without opening the
            // preview.
            Box(
                Modifier.align(Alignment.TopEnd)
                    .size(44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onToggle,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                PickBadge(index)
            }
        }
        if (dimmed) {
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.6f)))
        }
    }
}

/**
 * Either shows AlbumPage in a sideways-sliding overlay, the camera page for a camera-only request,
 * or launches the system picker at once.
 * Every outcome goes through finish, so onResult is called once, after the close animation.
 */
@Composable
fun MediaPicker(req: MediaPickRequest, onResult: (MediaPickResult?) -> Unit) {
    val closingState = remember { mutableStateOf(false) }
    val resultState = remember { mutableStateOf<MediaPickResult?>(null) }
    val closing by closingState
    val result by resultState
    val context = LocalContext.current

    fun finish(picked: MediaPickResult?) = mediaPickerFinish(closingState, resultState, picked)

    fun picked(uris: List<Uri>): MediaPickResult = mediaPickerPicked(req, context, uris.take(req.max))

    // the system photo picker requires a limit of at least 2
    val visual = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(if (req.max >= 2) req.max else 2),
    ) { uris ->
        finish(if (uris.isEmpty()) null else picked(uris))
    }
    // Document-picker fallback, whose URIs are classified the same way as the photo picker's.
    val documents = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        finish(if (uris.isEmpty()) null else picked(uris))
    }
    // Tries the photo picker first and, if launching throws, opens the document picker with
    // matching MIME filters. An empty result from either counts as a cancel and gives null.
    val launch: () -> Unit = {
        val launched = runCatching {
            visual.launch(
                PickVisualMediaRequest(
                    if (req.withVideos) {
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo
                    } else {
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    },
                ),
            )
        }
        if (launched.isFailure) {
            documents.launch(if (req.withVideos) arrayOf("image/*", "video/*") else arrayOf("image/*"))
        }
    }
    // The album page slides in sideways; the bare system-picker host slides up from the bottom.
    OverlayPage(vertical = !req.album, closing = closing, onClosed = { onResult(result) }) {
        if (req.album) {
            AlbumPage(req, onResult = { finish(it) }, onSystemPicker = launch)
        } else if (req.camera) {
            // Without an album page a camera request opens the camera page itself.
            CameraPage(request = req, onResult = { finish(it) }, onClose = { finish(null) })
        } else {
            // Without an album page the overlay only hosts the launch, which runs once when this
            // branch enters composition.
            LaunchedEffect(Unit) { launch() }
        }
    }
}

/**
 * Marks a request as pending and launches it. If launching throws, the flag is cleared so the
 * video hint is not suppressed forever.
 */
internal fun albumPageAsk(requesting: MutableState<Boolean>, launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, permissions: Array<String>) {
    requesting.value = true
    if (runCatching { launcher.launch(permissions) }.isFailure) {
        requesting.value = false
    }
}

// Removing is always allowed, and adding is refused at the cap. Example: with max 9 and 9
// selected, tapping a new item shows the limit toast and leaves the selection unchanged, while
// tapping a selected item removes it.
internal fun albumPageToggle(selectionState: MutableState<PickSelection>, id: Long) {
    val selection = selectionState.value
    val current = selection
    val next =
        when {
            id in current.ids -> PickSelection(current.max, current.ids - id, current.mixed)
            current.ids.size >= current.max -> null
            else -> PickSelection(current.max, current.ids + id, current.mixed)
        }
    if (next == null) {
        val limit = selection
        Toasts.show(
            if (limit.mixed) "图片和视频最多选择 ${limit.max} 个" else "最多选择 ${limit.max} 张",
        )
        return
    }
    selectionState.value = next
}

// Ids missing from byId are dropped, order is kept, and each item gets a content URI in the
// Video or Images external collection depending on its video flag.
@Suppress("UNCHECKED_CAST")
internal fun albumPageConfirm(onResult: (MediaPickResult?) -> Unit, request: MediaPickRequest, byId: Map<*, *>, originalState: MutableState<*>, ids: List<Long>) {
    val original = originalState.value == true
    fun contentUri(item: AlbumImage): Uri =
        if (item.video) {
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id)
        } else {
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id)
        }
    val picked = ids.mapNotNull { byId[it] as AlbumImage? }
    onResult(
        MediaPickResult(
            uris = picked.map(::contentUri),
            original = request.original && original,
            videos = picked.filter { it.video }.map(::contentUri).toSet(),
        ),
    )
}

/**
 * Ends the pick with [picked]. The first call wins: later results, such as a second callback
 * during the close animation, are ignored.
 */
@Suppress("UNCHECKED_CAST")
internal fun mediaPickerFinish(closing: MutableState<*>, result: MutableState<*>, picked: MediaPickResult?) {
    if (closing.value == true) return
    (result as MutableState<MediaPickResult?>).value = picked
    (closing as MutableState<Boolean>).value = true
}

/**
 * The result for [uris]. Videos are identified by the content resolver's MIME type having a
 * video/ prefix; an unknown type counts as an image. When videos were not requested nothing is
 * queried.
 */
internal fun mediaPickerPicked(req: MediaPickRequest, context: Context, uris: List<Uri>): MediaPickResult {
    val videos =
        if (!req.withVideos) {
            emptySet()
        } else {
            uris.filter { uri -> (context.contentResolver.getType(uri) ?: "").startsWith("video/") }.toSet()
        }
    return MediaPickResult(uris = uris, videos = videos)
}

/**
 * Round check control: filled with the accent color and a tick when on, outlined when off. dark
 * switches the text and the outline to white for dark backgrounds.
 */
@Composable
fun OriginalToggle(checked: Boolean, label: String, dark: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    val textColor = if (dark) Color.White else colors.text
    Row(
        modifier =
            Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier.size(18.dp)
                    .clip(CircleShape)
                    .then(
                        if (checked) {
                            Modifier.background(colors.accent)
                        } else {
                            Modifier.border(1.5.dp, if (dark) Color.White else colors.borderStrong, CircleShape)
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) ImIcon(R.drawable.ic_check, Color.White, 12.dp)
        }
        Spacer(Modifier.width(6.dp))
        Text(label, color = textColor, style = ImType.input)
    }
}

/**
 * progress goes from 0 to 1 to slide the content in, and back to 0 when closing turns true.
 * onClosed runs only after the exit animation completes.
 */
@Composable
fun OverlayPage(
    vertical: Boolean = false,
    closing: Boolean,
    onClosed: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val progress = remember { Animatable(0f) }
    // Restarts when closing changes; animateTo on the same Animatable cancels a running open
    // animation, so closing midway slides back from where it is.
    LaunchedEffect(closing) {
        if (closing) {
            progress.animateTo(0f, tween(200))
            onClosed()
        } else {
            progress.animateTo(1f, tween(280, easing = EASING))
        }
    }
    Box(
        Modifier.fillMaxSize()
            .graphicsLayer {
                if (vertical) {
                    // Offset is the unrevealed fraction of the size. Example: progress 0.25 on an
                    // 800px-tall box gives translationY 600px.
                    translationY = (1f - progress.value) * size.height
                } else {
                    translationX = (1f - progress.value) * size.width
                }
            }
            // swallow touches so they don't reach what lies below the overlay
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        content()
    }
}

/**
 * A selected item shows its one-based order on an accent disc; index 0 shows an empty translucent
 * ring.
 */
@Composable
fun PickBadge(index: Int, size: Dp = 22.dp) {
    val colors = LocalImColors.current
    Box(
        modifier =
            Modifier.size(size).clip(CircleShape).then(
                if (index > 0) {
                    Modifier.background(colors.accent)
                } else {
                    Modifier.background(Color.Black.copy(alpha = 0.18f)).border(1.5.dp, Color.White, CircleShape)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (index > 0) {
            Text(
                index.toString(),
                color = Color.White,
                style = ImType.badge.copy(fontSize = 12.sp),
            )
        }
    }
}

/**
 * Opens this app's details screen in system settings; runCatching drops the failure if no activity
 * can be started.
 */
fun openAppSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.packageName, null)),
        )
    }
}
