/*
 * Sets up the app's Compose theme from BrimeroColors: two font families, light and dark Material
 * 3 color schemes, a type scale, corner shapes and a monospaced figure style. BrimeroTheme picks
 * a color scheme from darkTheme and hands it, the typography and the shapes to MaterialTheme.
 * Around that it provides BrimeroStatusColors through LocalBrimeroStatus, so content can read
 * status colors next to the Material ones. Every text style is built by the private style helper.
 */
package br.com.brimero.courier.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimero.courier.R

/**
 * Reads outside BrimeroTheme get a default-constructed BrimeroStatusColors from this factory.
 * Because the local is static, providing a new value recomposes the whole subtree, not just the
 * readers.
 */
val LocalBrimeroStatus = staticCompositionLocalOf { BrimeroStatusColors() }

/**
 * Compose picks the Font entry that matches the requested weight. Every weight used by the styles
 * below has a file in its family: Medium and SemiBold here, Medium in GeistMono.
 */
val GeneralSans: FontFamily = FontFamily(
    Font(R.font.general_sans_regular, FontWeight.Normal),
    Font(R.font.general_sans_medium, FontWeight.Medium),
    Font(R.font.general_sans_semibold, FontWeight.SemiBold)
)

val GeistMono: FontFamily = FontFamily(
    Font(R.font.geist_mono_regular, FontWeight.Normal),
    Font(R.font.geist_mono_medium, FontWeight.Medium)
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = BrimeroColors.Accent,
    onPrimary = BrimeroColors.AccentInk,
    primaryContainer = BrimeroColors.AccentSoft,
    onPrimaryContainer = BrimeroColors.Accent2,
    inversePrimary = BrimeroColors.Accent,
    secondary = BrimeroColors.Board,
    onSecondary = BrimeroColors.OnBoard,
    secondaryContainer = BrimeroColors.InfoSoft,
    onSecondaryContainer = BrimeroColors.Info,
    tertiary = BrimeroColors.Info,
    onTertiary = BrimeroColors.Surface,
    background = BrimeroColors.Paper,
    onBackground = BrimeroColors.Ink,
    surface = BrimeroColors.Surface,
    onSurface = BrimeroColors.Ink,
    surfaceVariant = BrimeroColors.Paper2,
    onSurfaceVariant = BrimeroColors.Muted,
    inverseSurface = BrimeroColors.Board,
    inverseOnSurface = BrimeroColors.OnBoard,
    error = BrimeroColors.Error,
    onError = BrimeroColors.Surface,
    errorContainer = BrimeroColors.ErrorSoft,
    onErrorContainer = BrimeroColors.Error,
    outline = BrimeroColors.Rule2,
    outlineVariant = BrimeroColors.Rule,
    surfaceContainer = BrimeroColors.Paper,
    surfaceContainerHigh = BrimeroColors.Paper2,
    surfaceContainerHighest = BrimeroColors.Paper3,
    surfaceContainerLow = BrimeroColors.Surface,
    surfaceContainerLowest = BrimeroColors.Surface
)

/**
 * This scheme sets fewer roles than the light one. Roles not listed, such as tertiary and most
 * surface containers, keep darkColorScheme defaults instead of BrimeroColors values.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BrimeroColors.Accent,
    onPrimary = BrimeroColors.AccentInk,
    primaryContainer = BrimeroColors.Board2,
    onPrimaryContainer = BrimeroColors.OnBoard,
    secondary = BrimeroColors.BoardMuted,
    onSecondary = BrimeroColors.Board,
    background = BrimeroColors.Board,
    onBackground = BrimeroColors.OnBoard,
    surface = BrimeroColors.Board,
    onSurface = BrimeroColors.OnBoard,
    surfaceVariant = BrimeroColors.Board2,
    onSurfaceVariant = BrimeroColors.BoardMuted,
    error = BrimeroColors.ErrorSoft,
    onError = BrimeroColors.Error,
    outline = BrimeroColors.BoardFaint,
    outlineVariant = BrimeroColors.BoardRule,
    surfaceContainer = BrimeroColors.Board2
)

/**
 * Each style takes font size, line height and weight. Larger sizes get negative tracking to
 * tighten them: displayLarge is 48sp on a 50sp line with -1.4sp letter spacing. Styles from
 * titleMedium down keep zero tracking.
 */
val BrimeroTypography: Typography = Typography(
    displayLarge = style(48, 50, FontWeight.SemiBold, tracking = -1.4),
    displayMedium = style(40, 42, FontWeight.SemiBold, tracking = -1.2),
    displaySmall = style(33, 36, FontWeight.SemiBold, tracking = -1.0),
    headlineLarge = style(28, 32, FontWeight.SemiBold, tracking = -0.8),
    headlineMedium = style(23, 28, FontWeight.SemiBold, tracking = -0.7),
    headlineSmall = style(20, 25, FontWeight.SemiBold, tracking = -0.5),
    titleLarge = style(19, 24, FontWeight.SemiBold, tracking = -0.3),
    titleMedium = style(16, 22, FontWeight.SemiBold),
    titleSmall = style(14, 20, FontWeight.Medium),
    bodyLarge = style(16, 24, FontWeight.Medium),
    bodyMedium = style(15, 21, FontWeight.Medium),
    bodySmall = style(13, 18, FontWeight.Medium),
    labelLarge = style(15, 20, FontWeight.Medium),
    labelMedium = style(13, 18, FontWeight.Medium),
    labelSmall = style(12, 16, FontWeight.Medium)
)

val BrimeroShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

/**
 * This style is not part of Typography, so MaterialTheme does not supply it and callers must use
 * it directly. It is 16sp Medium GeistMono on a 22sp line.
 */
val FigureStyle: TextStyle = style(16, 22, FontWeight.Medium, family = GeistMono)

/**
 * darkTheme defaults to the system setting. It changes only the color scheme; typography, shapes
 * and status colors stay the same in both modes.
 */
@Composable
fun BrimeroTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The provided status colors use default constructor arguments, the same as the local's
    // fallback.
    CompositionLocalProvider(LocalBrimeroStatus provides BrimeroStatusColors()) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = BrimeroTypography,
            shapes = BrimeroShapes,
            content = content
        )
    }
}

/**
 * Whole-number size and line values and the Double tracking are all turned into sp. For example,
 * style(13, 18, FontWeight.Medium) gives 13sp GeneralSans text on an 18sp line with 0sp letter
 * spacing.
 */
private fun style(
    size: Int,
    line: Int,
    weight: FontWeight,
    family: FontFamily = GeneralSans,
    tracking: Double = 0.0
): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = family,
    letterSpacing = tracking.sp,
    lineHeight = line.sp
)
