package onboarding.pages

/**
 * Keeps single shared instances of the email page's hero and button lambdas.
 */
object OnboardingEmailComposables {
    /**
     * Each val is set once, so every read returns that same instance.
     */
    val heroSectionContent = HeroSectionContent
    val buttonsContent = ButtonsContent
}
