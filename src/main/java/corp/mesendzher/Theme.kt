/*
 * Builds the app's Material 3 theme from two fixed color schemes, one typography and a few shared
 * shapes, and exposes colors that other screens can use. MesendzherTheme picks a scheme from the
 * mode string. On each composition, a SideEffect pushes that scheme's colors onto the hosting
 * Activity's bars and window background. MaterialTheme then hands the scheme and typography to the
 * content.
 */
package corp.mesendzher

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * The Hi blue and red feed the dark scheme and the plain ones feed the light scheme; all are
 * public so screens can use them directly.
 */
val FlagBlue = Color(0xFF1E4FA3)
val FlagBlueHi = Color(0xFF4C8DFF)
val FlagRed = Color(0xFF8B3A48)
val FlagRedHi = Color(0xFFC46B76)
val FlagGreen = Color(0xFF1B7A4A)
val FlagGreenHi = Color(0xFF3DDC84)
val FlagWhite = Color(0xFFFFFFFF)
val Navy = Color(0xFF070B14)
val NavyCard = Color(0xFF121826)

/**
 * Only the listed roles are set; tertiary, its on-colors and the remaining roles keep Material's
 * dark defaults, and error reuses the secondary red.
 */
private val Dark = darkColorScheme(
    primary = FlagBlueHi, onPrimary = FlagWhite,
    primaryContainer = Color(0xFF16356E), onPrimaryContainer = FlagWhite,
    secondary = FlagRedHi, onSecondary = FlagWhite,
    secondaryContainer = Color(0xFF4A1520), onSecondaryContainer = FlagWhite,
    tertiaryContainer = Color(0xFF3A1A22),
    background = Navy, onBackground = FlagWhite,
    surface = NavyCard, onSurface = FlagWhite,
    surfaceVariant = Color(0xFF1A2F5C), onSurfaceVariant = Color(0xFFC9D7F2),
    outline = Color(0xFF5B7CC4), error = FlagRedHi, onError = FlagWhite,
)

/**
 * Background and surface are both white here, unlike Dark where surface differs from background;
 * error again reuses the secondary red.
 */
private val Light = lightColorScheme(
    primary = FlagBlue, onPrimary = FlagWhite,
    primaryContainer = Color(0xFFD6E4FF), onPrimaryContainer = Navy,
    secondary = FlagRed, onSecondary = FlagWhite,
    secondaryContainer = Color(0xFFFFD6DC), onSecondaryContainer = Color(0xFF4A0B16),
    tertiaryContainer = Color(0xFFFFE2E6),
    background = FlagWhite, onBackground = Navy,
    surface = FlagWhite, onSurface = Navy,
    surfaceVariant = Color(0xFFEEF3FB), onSurfaceVariant = Color(0xFF3A4A68),
    outline = Color(0xFF1E4FA3), error = FlagRed, onError = FlagWhite,
)

/**
 * Six styles are overridden, all sans-serif; every other Typography role keeps its Material
 * default.
 */
private val Type = Typography(
    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 24.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 20.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 16.sp),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 13.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 10.sp),
)

/**
 * Corners run topStart, topEnd, bottomEnd, bottomStart, so an own bubble has its sharp 4dp corner
 * at bottom end and a received one at bottom start.
 */
val BubbleShapeMine = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
val BubbleShapeTheir = RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
val ActionShape = RoundedCornerShape(12.dp)

@Composable
fun MesendzherTheme(mode: String = "system", content: @Composable () -> Unit) {
    // Matching is exact: "dark" or "light" force a scheme, while any other value, for example
    // "System" or "Dark", follows the system setting.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val scheme = if (dark) Dark else Light
    val view = LocalView.current

    // Tints the system bars and the window background to match the active scheme.
    val applyWindowStyle = remember(view, scheme, dark) {
        {
            // A view whose context is not itself an Activity yields null here, and then the window
            // is left unstyled.
            val act = view.context as? Activity
            if (act != null) {
                act.window.statusBarColor = scheme.primary.toArgb()
                act.window.navigationBarColor = scheme.surface.toArgb()
                act.window.decorView.setBackgroundColor(scheme.background.toArgb())
                // The contrast flag exists from API 29 on; turning it off keeps the system from
                // laying its own scrim over the chosen navigation bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    act.window.isNavigationBarContrastEnforced = false
                }
                // Light bar appearance means dark icons. The status bar is primary blue in both
                // schemes, so its icons stay light; the navigation bar asks for dark ones only for
                // the light scheme.
                WindowCompat.getInsetsController(act.window, view).isAppearanceLightStatusBars = false
                WindowCompat.getInsetsController(act.window, view).isAppearanceLightNavigationBars = !dark
            }
        }
    }

    // SideEffect runs after every successful composition, so the window is restyled on each
    // recomposition; remember only keeps the same lambda until view, scheme or dark change.
    SideEffect(applyWindowStyle)

    // No shapes are passed, so MaterialTheme's default shapes apply; the bubble and action shapes
    // above are separate values, not part of the theme.
    MaterialTheme(colorScheme = scheme, typography = Type, content = content)
}
