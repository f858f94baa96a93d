/*
 * Shrinks a dimension in place so it matches the aspect ratio of a sample; neither side ever
 * grows.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import java.awt.Dimension

fun Dimension.fitToRatioOf(sample: Dimension): Dimension =
    apply {
        // The sign of this cross product compares the two ratios without dividing: 200x100 against
        // a 1x1 sample gives 100, so width becomes 1*100/1 = 100.
        val ratio = width * sample.height - sample.width * height
        when {
            ratio > 0 -> width = (sample.width * height / sample.height).coerceAtMost(width)
            ratio < 0 -> height = (sample.height * width / sample.width).coerceAtMost(height)
        }
    }
