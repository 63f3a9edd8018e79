/*
 * Defines two fixed Material 3 colour schemes and two matching StatusColors sets, and picks one of
 * each from a single dark flag. isDark turns a ThemeMode into that flag and reads the system
 * setting only for SYSTEM. PhantomTheme then provides the status colours through LocalStatusColors
 * and wraps content in MaterialTheme. Callers work out isDark first and pass the result in,
 * because PhantomTheme never looks at ThemeMode itself.
 */
package de.evberen.phantomkingdom.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.evberen.phantomkingdom.ThemeMode

/**
 * Used when dark is false; any colour role not listed here keeps the lightColorScheme default.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFF8A12D6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF1E3FF),
    onPrimaryContainer = Color(0xFF2E0050),
    secondary = Color(0xFF4E6B00),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8FBB4),
    onSecondaryContainer = Color(0xFF162100),
    background = Color(0xFFFAF8FD),
    onBackground = Color(0xFF1C1A1F),
    surface = Color(0xFFFAF8FD),
    onSurface = Color(0xFF1C1A1F),
    surfaceVariant = Color(0xFFEDE7F3),
    onSurfaceVariant = Color(0xFF5D5866),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFF8E8796),
    outlineVariant = Color(0xFFE2DCE8),
    surfaceContainer = Color(0xFFF4F0F8),
    surfaceContainerHigh = Color(0xFFEFEAF4),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * Used when dark is true; roles not listed keep the darkColorScheme defaults.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFFD7A6FF),
    onPrimary = Color(0xFF3D0068),
    primaryContainer = Color(0xFF5A1194),
    onPrimaryContainer = Color(0xFFF1E3FF),
    secondary = Color(0xFFB9EE3A),
    onSecondary = Color(0xFF243500),
    secondaryContainer = Color(0xFF3A4F00),
    onSecondaryContainer = Color(0xFFE8FBB4),
    background = Color(0xFF131016),
    onBackground = Color(0xFFECE6F0),
    surface = Color(0xFF131016),
    onSurface = Color(0xFFECE6F0),
    surfaceVariant = Color(0xFF2B2630),
    onSurfaceVariant = Color(0xFFCBC3D3),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF958E9D),
    outlineVariant = Color(0xFF3A3540),
    surfaceContainer = Color(0xFF211D25),
    surfaceContainerHigh = Color(0xFF2B2630),
    surfaceContainerLow = Color(0xFF1C1820),
    surfaceContainerLowest = Color(0xFF0E0C10),
)

/**
 * Paired with Light. PhantomTheme chooses both from the same flag, so status accents always switch
 * together with the scheme.
 */
private val LightStatus = StatusColors(
    ok = Color(0xFF5E9900),
    busy = Color(0xFFE09A00),
    off = Color(0xFFB9B2C1),
    bad = Color(0xFFD32F2F),
)

private val DarkStatus = StatusColors(
    ok = Color(0xFFB9EE3A),
    busy = Color(0xFFFFC94A),
    off = Color(0xFF5D5866),
    bad = Color(0xFFFF8A80),
)

/**
 * Composables outside any PhantomTheme read LightStatus. Because the local is static, changing the
 * provided value recomposes the whole subtree.
 */
val LocalStatusColors: ProvidableCompositionLocal<StatusColors> = staticCompositionLocalOf { LightStatus }

@Composable
fun isDark(mode: ThemeMode): Boolean = when (mode) {
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
    // isSystemInDarkTheme is composable, which is why isDark must be called from composition; the
    // result follows the system setting on recomposition.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
}

@Composable
fun PhantomTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The provider wraps MaterialTheme, so content sees both the status colours and the scheme.
    CompositionLocalProvider(LocalStatusColors provides if (dark) DarkStatus else LightStatus) {
        // Only the small, medium and large corner radii are overridden; the other Shapes sizes
        // keep their defaults.
        MaterialTheme(
            colorScheme = if (dark) Dark else Light,
            shapes = Shapes(
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(16.dp),
                large = RoundedCornerShape(24.dp),
            ),
            content = content,
        )
    }
}
