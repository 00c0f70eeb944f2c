package app.onboarding.components

/**
 * Represents an option in a survey.
 *
 * @property id The unique identifier for the option.
 * @property question The question text for the option.
 * @property additionalText Optional additional text for the option.
 */
data class SurveyOption(
    val id: String,
    val question: String,
    val additionalText: String? = null)
