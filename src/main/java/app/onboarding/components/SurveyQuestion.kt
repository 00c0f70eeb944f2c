package app.onboarding.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows each option as a tappable card with a selected or unselected icon; only one option is
 * selected at a time.
 */
@Composable
fun SurveyQuestion(
    options: List<SurveyOption>,
    selectedOption: SurveyOption? = null,
    enabled: Boolean = true,
    onOptionSelected: (SurveyOption) -> Unit,
) {
    // The initial selectedOption is used only the first time; after that the saved value wins over
    // a changed selectedOption argument, and clicks update this local state without waiting for
    // the caller.
    var selected by rememberSaveable(stateSaver = optionSaver(options)) {
        mutableStateOf(selectedOption)
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        options.forEach { option ->
            // Only options with additional text expand when selected
            val isSelected = option.additionalText != null && selected == option
            TertiaryCard(
                onClick = {
                if (enabled) {
                    selected = option
                    onOptionSelected(option)
                }
            },
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp),
                onAreaPadding = PaddingValues(vertical = 8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Padding(bottom = 16.dp) {
                        Icon(
                            imageVector = if (option == selected) Icons.Rounded.CheckCircle else Icons.Outlined.Circle,
                            contentDescription = if (option == selected) "Selected" else "Not Selected",
                            modifier = Modifier.size(32.dp),
                            tint = if (option == selected) MaterialTheme.colorScheme.primary else Color.Unspecified
                        )
                    }
                    Column(
                        modifier = Modifier.padding(start = 12.dp).weight(1f)
                    ) {
                        // The bottom padding moves from the label to the additional text when
                        // expanded, so each card keeps 16.dp below its last line.
                        Padding(bottom = if (isSelected) 0.dp else 16.dp) {
                            Box(
                                modifier = Modifier.heightIn(min = 32.dp).fillMaxWidth(),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Text(
                                    text = option.label,
                                    color = Color.White,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                        if (isSelected) {
                            Padding(bottom = 16.dp) {
                                Text(
                                    text = option.additionalText,
                                    modifier = Modifier.padding(top = 8.dp),
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun rememberSurveyOption(surveyOptions: List<SurveyOption>, id: String?): MutableState<SurveyOption?> {
    // An id that is null or matches no option gives an initially empty selection. This lookup
    // happens only when the state is first created, since rememberSaveable ignores later changes
    // to id.
    val option = surveyOptions.find { it.id == id }
    return rememberSaveable(
        stateSaver = optionSaver(surveyOptions)
    ) { mutableStateOf(option) }
}

/**
 * Saves an option as its id and restores it by looking the id up in the current options list, so
 * the saved state stays a plain String. A null selection saves as "", and restore returns null
 * whenever no option in the list has the saved id.
 */
fun optionSaver(options: List<SurveyOption>): Saver<SurveyOption?, String> = Saver<SurveyOption?, String>(
    save = {
        it?.id ?: ""
    },
    restore = { id ->
        options.find { option -> option.id == id }
    }
)
