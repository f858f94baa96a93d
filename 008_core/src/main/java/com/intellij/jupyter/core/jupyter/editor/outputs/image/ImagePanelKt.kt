/*
 * Holds the painting routine shared by image panels. It fits an image into the panel's area inside
 * its insets by the smaller of the width and height ratios, then draws it through a temporary copy
 * of the graphics context with antialiasing and quality hints.
 */
@file:JvmName("ImagePanelKt")

package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.ui.components.JBPanel

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Rectangle
import java.awt.RenderingHints

import kotlin.math.roundToInt

/**
 * Paints [image] scaled to fit the panel's inner area, keeping its aspect ratio and centering it vertically.
 */
fun <T: JBPanel<T>> JBPanel<T>.paintPanelImage(g: Graphics, image: Image?) {
    // A null image paints nothing, so the panel shows only its background.
    if (image == null) return

    val insets = this.insets
    val rect = Rectangle(insets.left,
                         insets.top,
                         this.width - insets.left - insets.right,
                         this.height - insets.bottom - insets.top)

    // java.awt.Image reports -1 while a size is still unknown, and the check below then skips
    // drawing.
    val imageWidth = image.getWidth(this)
    val imageHeight = image.getHeight(this)
    if (imageWidth > 0 && imageHeight > 0) {

        // Taking the smaller ratio keeps both sides inside the area. Example: an area of 200x100
        // and an image of 400x100 give ratios 0.5 and 1.0, so the image is drawn at 200x50 with
        // yOffset = top + 25.
        val scalingFactor = (rect.width.toDouble() / imageWidth).coerceAtMost(rect.height.toDouble() / imageHeight)

        val w = (imageWidth * scalingFactor).roundToInt()
        val h = (imageHeight * scalingFactor).roundToInt()
        val xOffset = 0
        val yOffset = rect.y + (rect.height - h) / 2

        // Hints are set on a copy so the caller's Graphics keeps its own settings, and the finally
        // block disposes that copy even if drawing throws.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g2.drawImage(image, xOffset, yOffset, w, h, null)
        }
        finally {
            g2.dispose()
        }
    }
}
