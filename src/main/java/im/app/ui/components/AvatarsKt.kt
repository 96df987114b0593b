/*
 * Draws the app's avatars in Compose: user and bot avatars, colored icon tiles, and group avatars
 * built from a grid of member pictures. Avatar URLs are resolved by user id through avatarOf and
 * userDirectory. These read LocalUserDirectory when a screen provides it, and otherwise fall back
 * to the logged-in account's user table. Each picture is loaded with Coil's AsyncImage, and a
 * per-URL loaded flag decides whether the placeholder stays visible underneath and which
 * background is used. Group avatars go through MemberGrid or GroupAvatarOf into MemberCells, which
 * computes cell positions and sizes in dp and places one clipped image per cell.
 */
package im.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.AppGraph
import im.app.ImApplication
import im.app.ui.theme.LocalImColors
import im.app.ui.theme.fixedSp
import im.core.model.GroupInfo
import im.core.model.User
import im.core.presentation.GridCell
import kotlin.math.ceil

// 本地用户目录：按用户 id 查 User（取头像地址）。未提供时为 null，
// 各处回落到当前账号的用户表（见 [userDirectory]）。
val LocalUserDirectory = compositionLocalOf<State<Map<Long, User>>?> { null }
// 头像点击的导航回调；未提供时为 null。
val LocalAvatarNavigator = staticCompositionLocalOf<((Long) -> Unit)?> { null }

// 文件传输助手头像的绿色底。
val FileHelperGreen = Color(0xFF2BAD6E)

// 默认头像底色 / 默认头像图形颜色。
val DefaultAvatarGround = Color(0xFFDCDAD6)
val DefaultAvatarFigureColor = Color(0xFFF7F6F4)

@Composable
// 头像：`name` 用于 bot 的首字兜底，`userId` 用于查头像地址。`size` 决定边长与默认圆角
// （bot 为 1/4，其余为 0.1 倍边长）；传了 `radius` 则用它。传了 `avatarUrl` 就显示那张图，
// 图加载成功前显示默认图形（非 bot）或首字（bot）。
fun Avatar(
    name: String,
    userId: Long,
    size: Dp,
    isBot: Boolean = false,
    dashed: Boolean = false,
    modifier: Modifier = Modifier,
    inverted: Boolean = false,
    avatarUrl: String? =
        null,
    radius:
        Dp? = null,
) {
    val colors =
        LocalImColors.current
    // For a 40dp avatar this gives 4dp corners normally and 10dp for a bot.
    val cornerRadius =
        // 显式 radius 优先；bot 默认 1/4 圆角；其余走边长 0.1 比例。
        radius ?: if (isBot) size / 4 else size * 0.1f
    val shape =
        RoundedCornerShape(cornerRadius)
    // Shadows the parameter so the rest of the body sees a non-null string. A bot with no explicit
    // URL gets "" and never starts an image load, while any other user looks up their own URL.
    val avatarUrl: String = avatarUrl ?: if (isBot) "" else avatarOf(userId)
    // avatarUrl 变化时重置为"未加载"，避免沿用上一张已加载的图。
    val loaded = remember(avatarUrl) { mutableStateOf(false) }
    val base =
        modifier
            .size(size)
            .clip(shape)
    // Branch order matters: dashed is checked before loaded, so a dashed avatar keeps its soft
    // background and dashed outline even after its image arrives.
    val m =
        when {
            // dashed：surfaceSoft 底 + borderStrong 虚线描边。
            dashed -> {
                base
                    .background(colors.surfaceSoft, RectangleShape)
                    .dashedBorder(colors.borderStrong, cornerRadius)
            }

            // 图已加载：fillQuiet 底。
            loaded.value -> {
                base.background(colors.fillQuiet, RectangleShape)
            }

            // bot：inverted 用主文字色当底，否则 fillQuiet 底 + 细描边。
            isBot -> {
                if (inverted) {
                    base.background(colors.text, RectangleShape)
                } else {
                    base
                        .background(colors.fillQuiet, RectangleShape)
                        .border(1.dp, colors.border, shape)
                }
            }

            else -> {
                base
            }
        }
    // The placeholder and the image are stacked in the same box, so the placeholder shows until
    // onSuccess flips loaded. A failed load sets it back to false, so the fallback remains.
    Box(m, contentAlignment = Alignment.Center) {
        // 无图 / 未加载：非 bot 画默认图形，bot 画首字兜底。
        if (!loaded.value) {
            if (isBot) {
                val trimmed = name.trim()
                // Taking the first code point rather than the first char keeps a leading emoji or
                // other surrogate pair whole; a blank name shows "?".
                val initial = if (trimmed.isEmpty()) "?" else String(Character.toChars(trimmed.codePointAt(0)))
                val tCol = when { dashed -> colors.text5
                    inverted -> colors.onInk

                    else -> colors.text2 }
                // The text size is 0.38 of the side, 15.2 for a 40dp bot, passed through fixedSp.
                Text(initial, color = tCol, fontSize = fixedSp(size.value * 0.38f), fontWeight = FontWeight(650))
            } else {
                // dashed 时画空心图形，颜色用 text5。
                if (dashed) DefaultAvatarFigure(Modifier.matchParentSize(), filled = false, color = colors.text5) else DefaultAvatarFigure(
                    Modifier.matchParentSize(),
                )
            }
        }
        // An empty URL adds no image layer, so only the placeholder or initial is drawn.
        if (avatarUrl.isNotEmpty()) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                onSuccess = { loaded.value = true },
                onError = { loaded.value = false },
                contentScale = ContentScale.Crop,
                // dashed 变体半透明；其余 1f。
                alpha = if (dashed) 0.5f else 1f,
            )
        }
    }
}

@Composable
// Bot 头像快捷调用：头像地址取 `avatarOf(userId)`。
fun BotAvatar(
    name: String,
    userId: Long,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Avatar's own default leaves a bot's URL empty, so this passes the looked-up URL explicitly
    // to let the bot's picture load.
    Avatar(name, userId, size, isBot = true, modifier = modifier, avatarUrl = avatarOf(userId))
}

@Composable
// 彩色圆角 tile + 内白色图标：`size` 决定 tile 边长，图标为 size * 0.56f。
fun ColorTile(
    iconRes: Int,
    tint: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .size(size)
                .clip(avatarShape(size))
                .background(tint, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        // On a 40dp tile the icon is 22.4dp, centered by the box.
        ImIcon(iconRes, Color.White, size * 0.56f)
    }
}

@Composable
// 默认头像图形：头 + 上弯身体。`filled` 为 true 时实心，否则只描边；`color` 为图形颜色。
fun DefaultAvatarFigure(
    modifier: Modifier,
    filled: Boolean = true,
    color: Color = DefaultAvatarFigureColor,
) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke width and every coordinate below are fractions of the canvas size, so the figure
        // scales with whatever box it fills.
        val stroke = Stroke(width = w * 0.10f, cap = StrokeCap.Round)
        // 空心时线条内收并整体略上移。
        val inset = if (!filled) w * 0.04f else 0f
        // dy lifts the outline figure by 6% of the height. On a 100x100 canvas the head has radius
        // 17 centered at (50, 36), or at (50, 30) for the outline.
        val dy = if (!filled) -h * 0.06f else 0f
        // 头。
        drawCircle(color, w * 0.17f, Offset(w * 0.5f, h * 0.36f + dy), style = if (filled) Fill else stroke)
        // 上弯身体弧。
        val pad = w * 0.14f + inset
        // Angles start at 3 o'clock and run clockwise, so 180° through 360° traces the upper half
        // of the oval as shoulders. On 100x100 filled, the oval's box starts at (14, 50) and is
        // 72x46; the outline uses pad 18, so it is 64 wide and raised by 6.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft =
            Offset(
                pad,
                h * 0.50f + dy,
            ),
            size = Size(w - 2 * pad, h * 0.46f),
            style = if (filled) Fill else stroke,
        )
    }
}

@Composable
// 文件传输助手：绿色 tile + 文件转移图标。
fun FileHelperAvatar(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    ColorTile(R.drawable.ic_drive_file_move, FileHelperGreen, size, modifier)
}

@Composable
// 按用户 id 取头像地址；没有则为空串。
fun avatarOf(userId: Long): String {
    val directory = LocalUserDirectory.current
    if (directory == null) {
        // Without a provided directory, the whole account table from userDirectory is consulted.
        return userDirectory()[userId]?.avatar ?: ""
    }
    // derivedStateOf makes the caller recompose only when this user's avatar string changes, not
    // on every change to the directory map.
    return remember(directory, userId) { derivedStateOf { directory.value[userId]?.avatar ?: "" } }.value
}

// 头像圆角：边长的 0.1 倍。
fun avatarShape(size: Dp): RoundedCornerShape = RoundedCornerShape(size * 0.1f)

@Composable
// 用户目录：优先用 [LocalUserDirectory]；否则取当前登录账号的用户表，未登录时为空表。
fun userDirectory(): Map<Long, User> {
    val directory = LocalUserDirectory.current
    if (directory != null) {
        return directory.value
    }
    // The safe cast yields null when the application is not ImApplication, which ends in the empty
    // map.
    val application = LocalContext.current.applicationContext as? ImApplication
    // The account's users source is looked up once per application instance and then collected, so
    // later changes to the table recompose callers.
    val users =
        remember(application) {
            (application?.graph?.auth?.value as? AppGraph.AuthState.LoggedIn)?.account?.users
        }
    return users?.collectAsState()?.value ?: emptyMap()
}

@Composable
// 群头像：有成员头像时画成员头像网格，否则画群组图标（带描边）。
fun GroupAvatar(
    group: GroupInfo?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val colors =
        LocalImColors.current
    val shape =
        avatarShape(size)
    // A null group behaves like a group with no avatar members and gets the bordered group icon.
    val avatarIds =
        group?.avatarMemberIds ?: emptyList()
    val fill =
        if (avatarIds.isEmpty()) {
            Modifier
                .background(colors.fillQuiet, RectangleShape)
                .border(1.dp, colors.border, shape)
        } else {
            Modifier.background(colors.fillMute, RectangleShape)
        }
    val m =
        modifier
            .size(size)
            .clip(shape)
            .then(fill)

    Box(m, contentAlignment = Alignment.Center) {
        if (avatarIds.isEmpty()) {
            ImIcon(R.drawable.ic_groups, colors.text2, size * 0.5f)
        } else {
            // All ids are passed on; MemberCells draws at most the first nine.
            MemberGrid(avatarIds, size)
        }
    }
}

@Composable
// 按给定的成员头像地址画群头像：最多取前 9 个。
fun GroupAvatarOf(
    avatarUrls: ArrayList<String?>,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val colors =
        LocalImColors.current
    val shape =
        avatarShape(size)
    // This cap matches the nine-cell limit in MemberCells, so both group entry points produce the
    // same layout.
    val shown =
        avatarUrls.take(9)
    val fill =
        if (shown.isEmpty()) {
            Modifier
                .background(colors.fillQuiet, RectangleShape)
                .border(1.dp, colors.border, shape)
        } else {
            Modifier.background(colors.fillMute, RectangleShape)
        }
    val m =
        modifier
            .size(size)
            .clip(shape)
            .then(fill)

    Box(m, contentAlignment = Alignment.Center) {
        if (shown.isEmpty()) {
            ImIcon(R.drawable.ic_groups, colors.text2, size * 0.5f)
        } else {
            MemberCells(shown, size)
        }
    }
}

@Composable
// 成员头像网格：最多 9 格，每行 1 / 2 / 3 格，首行放余数，各行水平居中、整体垂直居中。
fun MemberCells(
    avatars: List<String?>,
    size: Dp,
) {
    val colors =
        LocalImColors.current
    // 格间距：小尺寸 1，其余 2。
    val space = if (size < 36.dp) 1f else 2f
    // Keyed only on size and avatar count, since positions depend on nothing else; new URLs with
    // the same count reuse the cells.
    val cells =
        remember(size, avatars.size) {
            val count = minOf(avatars.size, 9)
            // A zero or negative size yields no cells at all.
            if (count > 0 && !(size.value <= 0f)) {
                val perRow =
                    when {
                        count <= 1 -> 1
                        count <= 4 -> 2
                        else -> 3
                    }
                val columns = perRow.toFloat()
                // Spacing is also counted on both outer edges. For 44dp and 5 avatars (space 2,
                // three per row), each cell is (44 - 8) / 3 = 12.
                val cellSize = maxOf(0f, (size.value - (perRow + 1) * space) / columns)
                val rows = ceil(count / columns).toInt()
                // Continuing the example: rows = 2 and the block height is 2 + 24 = 26, so top =
                // (44 - 26) / 2 = 9.
                val top = (size.value - ((rows - 1) * space + rows * cellSize)) / 2
                // The first row takes what is left after the full rows, so 5 avatars give 2 on top
                // and 3 below.
                val firstRow = count - (rows - 1) * perRow
                val result = ArrayList<GridCell>(count)
                var index = 0
                for (row in 0 until rows) {
                    val inRow = if (row == 0) firstRow else perRow
                    // Each row is centered on its own. In the example the 2-cell row starts at x =
                    // 9 (cells at 9 and 23), and the 3-cell row at x = 2 (2, 16, 30), with y = 9
                    // and 23.
                    val left = (size.value - ((inRow - 1) * space + inRow * cellSize)) / 2
                    val step = cellSize + space
                    val y = row * step + top
                    for (column in 0 until inRow) {
                        // index walks the avatars in order, so cells map onto the list row by row,
                        // left to right.
                        result.add(GridCell(column * step + left, y, cellSize, index))
                        index++
                    }
                }
                result
            } else {
                emptyList()
            }
        }
    // TopStart alignment makes the computed offsets count from the box's top-left corner.
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        cells.forEach { cell ->
            val avatar = avatars[cell.index]
            Box(
                Modifier
                    .offset(cell.x.dp, cell.y.dp)
                    .size(cell.size.dp)
                    .clip(avatarShape(cell.size.dp))
                    .background(colors.surface, RectangleShape),
                contentAlignment = Alignment.Center,
            ) {
                // 图未加载时画默认图形。
                val loaded = remember(avatar) { mutableStateOf(false) }
                // The flag is remembered per URL inside each cell, so a changed URL starts again
                // from the placeholder.
                if (!loaded.value) DefaultAvatarFigure(Modifier.matchParentSize())
                // A null or empty URL skips loading and leaves the default figure.
                if (!avatar.isNullOrEmpty()) {
                    AsyncImage(
                        model = avatar,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        onSuccess = { loaded.value = true },
                        onError = { loaded.value = false },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

@Composable
// 按成员 id 从用户目录取头像地址，再画成员头像网格。
fun MemberGrid(
    memberIds: List<Long>,
    size: Dp,
) {
    val directory =
        LocalUserDirectory.current
    val avatars =
        if (directory != null) {
            // The derived list is rebuilt only when a listed member's avatar changes. It keeps one
            // entry per id, with null where the user is unknown.
            remember(memberIds, directory) { derivedStateOf { memberIds.map { directory.value[it]?.avatar } } }.value
        } else {
            val users = userDirectory()
            // Without a provided directory, the ids are looked up in the account's table through
            // userDirectory.
            memberIds.map { users[it]?.avatar }
        }
    MemberCells(avatars, size)
}
