package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours (those of the view theme, Theme.CrookCatcher) for its Compose screens. */
private val AppColors = lightColorScheme(
    primary = Color(0xFFC62828),
    onPrimary = Color.White,
    secondary = Color(0xFF37474F),
    onSecondary = Color.White,
    tertiary = Color(0xFF37474F),
    onTertiary = Color.White,
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only a light scheme is given, so dark mode does not change the colours. Roles not set here
    // keep the lightColorScheme defaults.
    MaterialTheme(colorScheme = AppColors, content = content)
}
