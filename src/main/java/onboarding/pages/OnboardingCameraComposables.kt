package onboarding.pages

/**
 * Holds each lambda once so callers reuse the same instance instead of creating new ones.
 */
object OnboardingCameraComposables {
    /**
     * Each val is set once, so every read returns that same instance.
     */
    val tertiaryCardContent = TertiaryCardContent
    val cameraHintContent = CameraHintContent
    val cameraDoneContent = CameraDoneContent
}
