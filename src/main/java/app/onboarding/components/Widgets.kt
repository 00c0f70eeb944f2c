package app.onboarding.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melterex.crookcatcher.R
import onboarding.pages.CardIconStyle
import onboarding.pages.OnboardingIllustration

// The widgets that the onboarding pages share.

/** The page's main action across the bottom, with an optional text action (e.g. skip) below it. */
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    text: String,
    enabled: Boolean = true,
    horizontalPadding: Dp = 16.dp,
    secondaryText: String? = null,
    secondaryOnClick: () -> Unit = {},
) {
    // The text action below the button appears only when secondaryText is given; secondaryOnClick
    // alone shows nothing.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Full width and a fixed 56dp height keep the main action the same size on every page.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = enabled,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text(text = text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        if (secondaryText != null) {
            TextButton(onClick = secondaryOnClick, modifier = Modifier.fillMaxWidth()) {
                Text(text = secondaryText, color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

@Composable
fun verticalSpace(height: Dp) = Spacer(Modifier.height(height))

@Composable
fun horizontalSpace(width: Dp) = Spacer(Modifier.width(width))

/**
 * A rounded card, dark by default so that light text reads on it; it shows [colorPressed] while
 * pressed and is clickable only when [onClick] is given.
 */
@Composable
fun TertiaryCard(
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onAreaPadding: PaddingValues = PaddingValues(0.dp),
    colorRest: Color = MaterialTheme.colorScheme.tertiary,
    colorPressed: Color = colorRest.copy(alpha = colorRest.alpha * 0.8f),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the source outlives recomposition; the same source feeds clickable below,
    // which is what makes pressed turn true.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Without onClick nothing is clickable and pressed never turns true, so the card stays at
    // colorRest.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
    } else {
        Modifier
    }
    // The pressed colour defaults to colorRest at 80% of its alpha (1.0 becomes 0.8). Content
    // colour follows colorRest only, so text keeps its colour while pressed.
    Surface(
        modifier = Modifier.padding(onAreaPadding),
        shape = RoundedCornerShape(16.dp),
        color = if (pressed) colorPressed else colorRest,
        contentColor = contentColorFor(colorRest)
    ) {
        // Clickable comes before the padding, so taps land anywhere on the card. onAreaPadding
        // sits outside the Surface and takes no taps.
        Column(modifier = clickModifier.padding(contentPadding), content = content)
    }
}

/**
 * The picture at the top of a page: a tinted panel that centres its content (or the given
 * illustration) and stretches it to the panel.
 */
@Composable
fun OnboardingHeroSection(
    tint: Color = MaterialTheme.colorScheme.primary,
    shadowElevation: Dp = 0.dp,
    shadowColor: Color = Color.Black,
    illustration: OnboardingIllustration? = null,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val shape = RoundedCornerShape(24.dp)
    // The shadow comes after the 24dp padding, so it falls around the inset panel, not the screen
    // edge. At 0dp elevation it draws nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .shadow(shadowElevation, shape, ambientColor = shadowColor, spotColor = shadowColor)
    ) {
        // The panel is the tint at 12% alpha, and its contents draw in the full tint.
        Surface(modifier = Modifier.fillMaxSize(), shape = shape, color = tint.copy(alpha = 0.12f), contentColor = tint) {
            // Clipping before the padding cuts off only what leaves the panel, not what reaches
            // into the padding. propagateMinConstraints stretches every child to the padded area.
            Box(
                modifier = Modifier.fillMaxSize().clipToBounds().padding(32.dp),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = true
            ) {
                // The illustration draws first, so content lands on top of it; either may be
                // absent.
                illustration?.content?.invoke(this)
                content()
            }
        }
    }
}

/** The text part of a page, between the hero and the button. */
@Composable
fun OnboardingContentSection(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun OnboardingCopy(title: String, subtitle: String) {
    Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    verticalSpace(8.dp)
    Text(text = subtitle, style = MaterialTheme.typography.bodyMedium)
}

/** The note that a page's feature is now on. */
@Composable
fun OnboardingFeatureEnabled(message: String) {
    iconWith(imageVector = Icons.Rounded.CheckCircle) {
        Text(text = message, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun labeledCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String,
    modifier: Modifier = Modifier,
) {
    // A tap anywhere on the row flips the value; the checkbox itself reports its own new value.
    Row(
        modifier = modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The unchecked box takes the surrounding content colour, so it shows on whatever holds
        // it.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(uncheckedColor = LocalContentColor.current)
        )
        Text(text = text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** An icon in front of [content]; the primary style colours the icon, the secondary one dims it. */
@Composable
fun iconWith(
    imageVector: ImageVector,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    style: CardIconStyle = CardIconStyle.Primary,
    content: @Composable RowScope.() -> Unit = {},
) {
    Row(verticalAlignment = verticalAlignment) {
        // The secondary style uses the current content colour at 60% alpha.
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (style == CardIconStyle.Primary) MaterialTheme.colorScheme.primary else LocalContentColor.current.copy(alpha = 0.6f)
        )
        horizontalSpace(12.dp)
        content()
    }
}

@Composable
fun filledGreyButton(onClick: () -> Unit, label: String) {
    FilledTonalButton(onClick = onClick) {
        Text(text = label)
    }
}

/** Text whose parts between asterisks get [style], e.g. "Catch *who* touched it". */
fun String.parseStyledTextWithDefaults(style: SpanStyle = SpanStyle(fontWeight = FontWeight.Bold)): AnnotatedString =
    buildAnnotatedString {
        // Even parts stay plain and odd parts get the style: "a *b* c" gives "a ", bold "b", " c".
        // The asterisks are dropped, and an unmatched one styles all text after it.
        this@parseStyledTextWithDefaults.split('*').forEachIndexed { index, part ->
            if (index % 2 == 1) withStyle(style) { append(part) } else append(part)
        }
    }

/** Draws [content] scaled by [scale] around [originMultiplier] (fractions of the width and height). */
@Composable
fun scaler(scale: Float, originMultiplier: TransformOrigin, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale
            scaleY = scale
            transformOrigin = originMultiplier
        }
    ) {
        content()
    }
}

/** Fades [content] to [alpha]. */
@Composable
fun animatedOpacity(alpha: Float, content: @Composable () -> Unit) {
    // The first alpha shows without animation; later changes animate from the current value.
    val animatedAlpha by animateFloatAsState(targetValue = alpha, label = "opacity")
    Box(modifier = Modifier.alpha(animatedAlpha)) {
        content()
    }
}

/** The bar above the pages: back (when allowed) and skip. */
@Composable
fun onboardingAppBar(onPreviousAction: () -> Unit, onNextAction: () -> Unit, canGoPrevious: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (canGoPrevious) {
            IconButton(onClick = onPreviousAction) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
            }
        }
        // The spacer keeps skip at the right end even when there is no back button.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onNextAction) {
            Text(
                text = stringResource(R.string.action_skip),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun reviewCard(text: String, author: String) {
    TertiaryCard {
        Text(text = "\u201C$text\u201D", style = MaterialTheme.typography.bodyMedium)
        verticalSpace(8.dp)
        Text(text = "\u2014 $author", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Questions (id, question, answer) that open their answer on a tap; [onItemClick] gets the id of
 * each question opened and [content] adds to an open answer.
 */
@Composable
fun FaqList(
    items: List<Triple<String, String, String>>,
    onItemClick: (String) -> Unit,
    content: @Composable (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Open state is remembered by position and resets when the id at that position changes.
        // Each question starts closed.
        items.forEach { (id, question, answer) ->
            var open by remember(id) { mutableStateOf(false) }
            Text(
                text = question,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // onItemClick fires only when a question opens, not when it closes.
                        open = !open
                        if (open) onItemClick(id)
                    }
                    .padding(vertical = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            if (open) {
                Text(text = answer, style = MaterialTheme.typography.bodyMedium)
                // content gets the id and sits below the answer.
                content(id)
            }
        }
    }
}
