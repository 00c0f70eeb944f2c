package app.onboarding.components

/**
 * Represents an option in a survey.
 *
 * @property id The unique identifier for the option.
 * @property label The text shown for the option.
 * @property additionalText Optional additional text for the option.
 */
data class SurveyOption(
    val id: String,
    val label: String,
    val additionalText: String? = null)
