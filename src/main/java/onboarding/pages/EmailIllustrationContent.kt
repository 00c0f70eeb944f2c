package onboarding.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.melterex.crookcatcher.R

/**
 * Takes the box scope explicitly because align is only available inside BoxScope; the returned
 * lambda captures it.
 */
fun EmailIllustrationContent(scope: BoxScope): @Composable () -> Unit = {
    Image(
        modifier = with(scope) { Modifier.align(Alignment.TopEnd) },
        painter = painterResource(id = R.drawable.ill_email),
        contentDescription = "Email illustration"
    )
}
