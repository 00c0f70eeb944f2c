package onboarding.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.onboarding.components.PrimaryButton
import app.onboarding.components.reviewCard
import app.onboarding.components.verticalSpace
import com.melterex.crookcatcher.R
import java.util.Locale
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel

@Composable
fun fiveStarRating() {
    // Get the current locale's language
    val locale: Locale = LocalContext.current.resources.configuration.locales.get(0)
    // Only the language code is matched, so any region variant such as "pt-BR" or "es-MX" gets the
    // same localized overlay as its base language.
    val language = locale.language

    // Match the language to the resource ID
    val secondImageId = when (language) {
        "es" -> R.drawable.ill_rating_lang_es
        "pt" -> R.drawable.ill_rating_lang_pt
        "fr" -> R.drawable.ill_rating_lang_fr
        "en" -> R.drawable.ill_rating_lang_en
        "ar" -> R.drawable.ill_rating_lang_ar
        else -> null
    }

    // The minimum height keeps the rating area from collapsing before the painters report their
    // size.
    Box(
        modifier = Modifier.defaultMinSize(minHeight = 350.dp),
        contentAlignment = Alignment.Center
    ) {

            // Languages without a dedicated overlay fall back to the single international
            // illustration instead of drawing the base with nothing on top.
            if (secondImageId == null) {
                Image(
                    painter = painterResource(id = R.drawable.ill_rating_48k_international),
                    contentDescription = "5 star rating"
                )
            } else {
                // The base and the language overlay are stacked in the same centred Box, so the
                // overlay must come second to draw on top of the base.
                Image(painter = painterResource(id = R.drawable.ill_rating_48k_base), contentDescription = "5 star rating")
                Image(
                    painter = painterResource(id = secondImageId),
                    contentDescription = "5 star rating"
                )
            }


    }
}

@Composable
fun onboardingPageTestimonials(viewModel: OnboardingViewModel, navContext: OnboardingFragment.PageNavigationContext) {
    // The view model is not passed on, so the content composable depends only on the next-page
    // callback.
    onboardingPageTestimonialsContent(navContext.nextPage)
}

@Composable
fun onboardingPageTestimonialsContent(onBtnPrimary: (() -> Unit)) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {

        // Scrollable content (rating and reviews)
        Column (
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F, true)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
        ) {

            // These fixed spacers give the scrolling column its gaps, since its children add no
            // spacing of their own.
            verticalSpace(32.dp)

            Column(modifier = Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {

                fiveStarRating()

            }

            verticalSpace(32.dp)

            Column (modifier = Modifier.fillMaxHeight().padding(horizontal = 16.dp)) {

                reviewCard(
                    stringResource(R.string.onboarding_review_1),
                    stringResource(R.string.onboarding_review_1_author)
                )

                verticalSpace(16.dp)

                reviewCard(
                    stringResource(R.string.onboarding_review_2),
                    stringResource(R.string.onboarding_review_2_author)
                )

                verticalSpace(16.dp)

            }
        }

        // The button sits outside the weighted, scrollable column, so it stays visible at the
        // bottom while the reviews scroll.
        PrimaryButton(onClick = onBtnPrimary, text = stringResource(R.string.action_next))
    }
}
