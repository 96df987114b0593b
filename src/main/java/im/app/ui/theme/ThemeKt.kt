@file:JvmName("ThemeKt")

/*
 * Supplies the app's theme: two fixed ImColors palettes, a composition local that carries the
 * active one, and composables that apply the user's font-size and appearance choices. ImTheme
 * reads both settings from the "im" shared preferences only while their loaded flags are unset. It
 * picks light or dark from the stored mode or the system night flag and maps the palette onto a
 * Material 3 color scheme. It then wraps content in the palette local, the scaled density from
 * AppFontScale and a full-size column painted with the ground color. KeepDensity, fixedSp and
 * unscaled let parts of the UI opt out of that font scaling.
 */
package im.app.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import im.core.presentation.Appearance
import im.core.presentation.FontSizes

/**
 * Light palette; its final false becomes colors.dark, which makes ImTheme build a
 * lightColorScheme.
 */
val LightImColors = ImColors(
    Color.White,
    Color.White,
    Color(0xFFF9F8F6),
    Color(0xFFF5F4F2),
    Color(0xFFF1EFEC),
    Color(0xFFECEAE6),
    Color(0xFFE0DED9),
    Color(0xFFE0DED9),
    Color(0xFFD8D6D2),
    Color(0xFFDBD9D4),
    Color(0xFFF1EFEC),
    Color(0xFF141413),
    Color(0xFF181817),
    Color(0xFF33322F),
    Color(0xFF4A4844),
    Color(0xFF8A8781),
    Color(0xFFA09D97),
    Color(0xFFC0BEB8),
    Color.White,
    Color(0xB8FFFFFF),
    Color(0x66FDFCFB),
    Color(0x40141413),
    Color(0x59141413),
    Color(0xF2141413),
    Color(0x0A141413),
    Color(0xFFFA5151),
    Color(0xFFF28B82),
    Color(0xFF1F3A5F),
    Color(0xFF2E4C75),
    Color(0xFF1F3A5F),
    Color(0xFFA9C1F2),
    Color.White,
    Color(0xB8FFFFFF),
    false
)

/**
 * Dark palette; its final true makes ImTheme build a darkColorScheme.
 */
val DarkImColors = ImColors(
    Color(0xFF121211),
    Color(0xFF1B1B1A),
    Color(0xFF161615),
    Color(0xFF141413),
    Color(0xFF262624),
    Color(0xFF2F2E2C),
    Color(0xFF35342F),
    Color(0xFF3B3A36),
    Color(0xFF45443F),
    Color(0xFF3B3A36),
    Color(0xFF2A2927),
    Color(0xFFECEAE6),
    Color(0xFFEDEBE7),
    Color(0xFFD9D6D1),
    Color(0xFFBDBAB4),
    Color(0xFF8F8C86),
    Color(0xFF76736D),
    Color(0xFF57554F),
    Color(0xFF141413),
    Color(0xB8141413),
    Color(0x66141413),
    Color(0x66000000),
    Color(0x80000000),
    Color(0xF2000000),
    Color(0x0AFFFFFF),
    Color(0xFFF06464),
    Color(0xFFD83C3C),
    Color(0xFF2D5486),
    Color(0xFF3A649A),
    Color(0xFF8DB0E6),
    Color(0xFFC2D5F7),
    Color.White,
    Color(0xB8FFFFFF),
    true
)

/**
 * Readers outside any ImTheme get LightImColors as the default.
 */
val LocalImColors = staticCompositionLocalOf { LightImColors }

@Composable
fun AppFontScale(content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val level = FontSizeSetting.level
    // Keyed on the base density and level, so a new Density is built only when either changes.
    // Example: system fontScale 1.3 times a level scale of 1.3 gives 1.69, which is capped to 1.5.
    val scaled = remember(base, level) {
        Density(
            density = base.density,
            fontScale = (base.fontScale *
                FontSizes.LEVELS[FontSizes.clamp(FontSizeSetting.level)].scale)
                .coerceAtMost(1.5f)
        )
    }
    CompositionLocalProvider(LocalDensity provides scaled) { content() }
}

@Composable
fun ImTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    // With no keys, this block runs once per ImTheme instance; the loaded flags stop later
    // instances from reading preferences again.
    remember {
        if (!FontSizeSetting.loaded) {
            FontSizeSetting.loaded = true
            // A missing font_level falls back to 1, and a stored value outside the range is
            // clamped.
            FontSizeSetting.level = FontSizes.clamp(
                context.getSharedPreferences("im", Context.MODE_PRIVATE)
                    .getInt("font_level", 1)
            )
        }
        if (!AppearanceSetting.loaded) {
            AppearanceSetting.loaded = true
            val key = context.getSharedPreferences("im", Context.MODE_PRIVATE)
                .getString("appearance", null)
            // A missing or unrecognised appearance key falls back to SYSTEM.
            AppearanceSetting.mode =
                Appearance.Mode.entries.firstOrNull { it.key == key }
                    ?: Appearance.Mode.SYSTEM
        }
    }
    val mode = AppearanceSetting.mode
    // True only when the night bits of uiMode say yes; other night states count as light.
    val systemDark = (LocalConfiguration.current.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val dark = when (mode) {
        Appearance.Mode.LIGHT -> false
        Appearance.Mode.DARK -> true
        Appearance.Mode.SYSTEM -> systemDark
    }
    val colors = if (dark) DarkImColors else LightImColors
    // Both schemes use the same mapping, with error taken from ink; only the scrim differs, black
    // in dark and ink in light.
    val scheme = if (colors.dark) {
        darkColorScheme(
            primary = colors.text,
            onPrimary = colors.onInk,
            background = colors.ground,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            error = colors.ink,
            outline = colors.borderStrong,
            scrim = Color.Black,
            surfaceContainerHigh = colors.surface,
            surfaceContainerLow = colors.surface,
        )
    } else {
        lightColorScheme(
            primary = colors.text,
            onPrimary = colors.onInk,
            background = colors.ground,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            error = colors.ink,
            outline = colors.borderStrong,
            scrim = colors.ink,
            surfaceContainerHigh = colors.surface,
            surfaceContainerLow = colors.surface,
        )
    }
    // Order matters: MaterialTheme sits inside AppFontScale, so Material text measures with the
    // scaled density.
    CompositionLocalProvider(LocalImColors provides colors) {
        AppFontScale {
            MaterialTheme(colorScheme = scheme) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.ground)
                        .navigationBarsPadding()
                ) {
                    content()
                }
            }
        }
    }
}

/** Re-pins the given base density for [content]. */
@Composable
fun KeepDensity(parent: Density, content: @Composable () -> Unit) {
    // Passing a density captured outside AppFontScale undoes the user's font scaling for this
    // subtree.
    CompositionLocalProvider(LocalDensity provides parent) { content() }
}

/** A text size that deliberately does **not** follow the user's chosen font size. */
@Composable
fun fixedSp(sp: Float): TextUnit = with(LocalDensity.current) { sp.dp.toSp() }

/** Turns a style's sp font size and line height into sizes that ignore the current font scale. */
@Composable
fun TextStyle.unscaled(): TextStyle {
    // Treating the sp value as dp and converting back divides out fontScale. Example: at fontScale
    // 1.5, 12.sp becomes 8.sp and renders as 12dp; em and unspecified sizes pass through
    // unchanged.
    val d = LocalDensity.current
    return copy(
        fontSize = if (fontSize.isSp) d.run { fontSize.value.dp.toSp() } else fontSize,
        lineHeight = if (lineHeight.isSp) d.run { lineHeight.value.dp.toSp() } else lineHeight
    )
}
