package ui.size

/**
 * A Size object whose width and height are each a [Dimension], either original or a specific size.
 * @param width the size's width
 * @param height the size's height
 */
data class Size(val width: Dimension, val height: Dimension) {
    companion object {
        /**
         * Both dimensions are original; isOriginal compares against this by value.
         */
        val ORIGINAL = Size(Dimension.Original, Dimension.Original)
    }
}
