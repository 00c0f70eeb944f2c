package app.onboarding.components

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melterex.crookcatcher.R
import java.util.Locale

/**
 * A composable menu for selecting a language.
 * Uses Compose.
 *
 * @param onLanguageSelected Callback invoked with the selected language code.
 */
@Composable
fun LanguagePicker(
    onLanguageSelected: (String) -> Unit = {}
) {
    val context = LocalContext.current

    // lang_codes, lang_names and lang_flags are read by the same index, so the three arrays must
    // have equal length and matching order.
    val langCode = context.resources.getStringArray(R.array.lang_codes)
    val langName = context.resources.getStringArray(R.array.lang_names)
    val langFlag = context.resources.getStringArray(R.array.lang_flags)

    val defaultLanguageCode = getDefaultLanguageCode(context)
    val defaultSelectedIndex = langCode.indexOf(defaultLanguageCode)

    var expanded by remember { mutableStateOf(false) }
    // remember keeps the initial index across recompositions, so a later change of the default
    // language does not move the selection.
    var selectedIndex by remember { mutableStateOf(defaultSelectedIndex) }

    // indexOf returns -1 when the default code is not in lang_codes, and langFlag[selectedIndex]
    // below would then throw. Index 0 is used instead, so lang_codes must not be empty.
    if (selectedIndex == -1 || selectedIndex >= langCode.size) {
        // Fallback for languages not in the provided array
        selectedIndex = 0
    }

    TertiaryCard(
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        colorRest = Color.Black.copy(alpha = 0.025f),
        colorPressed = Color.Black.copy(alpha = 0.05f),
        onClick = { expanded = true }
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
        ) {
            // The collapsed card shows only the flag; names appear only in the dialog.
            Text(
                text =  langFlag[selectedIndex],
            )

            Icon(Icons.Filled.ArrowDropDown, null)
        }
    }

    // If dropdown expanded
    if (expanded) {
        // Pop up
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {  }, // No confirm button
            title = {  },

            text = {
                LazyColumn {
                    // The list length comes from lang_names while the click handler indexes
                    // lang_codes, so a shorter lang_codes would throw on selection.
                    items(langName.size) { index ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                        ) {
                            TertiaryCard(
                                onClick =  {
                                    selectedIndex = index
                                    expanded = false
                                    onLanguageSelected(langCode[index])
                                },

                                colorRest= Color.Black.copy(alpha = 0.05f),
                                colorPressed = Color.Black.copy(alpha = 0.05f),
                            ) {
                                Text(
                                    text = langName[index],
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/***
 * Get the default language code (two letters) based on app or locale
 */
fun getDefaultLanguageCode(context: Context): String {
    val languageCodes = context.resources.getStringArray(R.array.lang_codes)

    // Check if the app's locale is set
    val currentAppLocales = AppCompatDelegate.getApplicationLocales()
    if(! currentAppLocales.isEmpty) {
        // An app locale was set explicitly, so its language wins even when it is absent from
        // lang_codes; the picker then falls back to index 0. A null first entry yields "en".
        return (currentAppLocales.get(0)?.language) ?: "en"
    }

    // Get the locale from language settings
    val currentLocale = Locale.getDefault().language

    if(currentLocale in languageCodes) {
        return currentLocale
    }

    // Covers a code such as "fil", which is not itself listed: its first two letters are tried
    // against each entry, e.g. "fi". Two-letter codes were already checked exactly above.
    if(currentLocale.length > 2) {
        languageCodes.forEach { code ->
            if(code == currentLocale.take(2)) {
                return code
            }
        }
    }

    // Fallback to English
    return "en"
}
