package app.onboarding.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * With no content, this renders an empty box sized only by the padding.
 */
@Composable
fun Padding(
    modifier: Modifier = Modifier,
    all: Dp? = null,
    start: Dp? = null,
    top: Dp? = null,
    end: Dp? = null,
    bottom: Dp? = null,
    content: @Composable () -> Unit = {}
) {
    // Each side uses its own value when given, else all, else 0.dp; e.g. all = 8.dp, top = 2.dp
    // gives 2.dp top and 8.dp elsewhere.
    Box(
        modifier = modifier.padding(
            start = start ?: all ?: 0.dp,
            top = top ?: all ?: 0.dp,
            end = end ?: all ?: 0.dp,
            bottom = bottom ?: all ?: 0.dp
        )
    ) {
        content()
    }
}
