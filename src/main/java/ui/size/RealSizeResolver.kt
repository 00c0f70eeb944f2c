package ui.size

/**
 * Always returns the size given at construction, without measuring anything.
 */
data class RealSizeResolver(private val size: Size): SizeResolver {
    override suspend fun resolveSize(): Size {
        return size
    }
}
