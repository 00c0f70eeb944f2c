package ui.size

/**
 * Create a new [Size] with the supplied width and height.
 */
fun create(width: Int, height: Int) = Size(Dimension.PixelValue.of(width), Dimension.PixelValue.of(height))

/**
 * Data class equality, so true only when both dimensions equal Dimension.Original.
 */
fun Size.isOriginal() = this == Size.ORIGINAL
