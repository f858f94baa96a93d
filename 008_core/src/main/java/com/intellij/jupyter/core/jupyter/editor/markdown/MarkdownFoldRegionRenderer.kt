package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D

/**
 * Draws a custom fold region as a 1x1 pixel box that paints nothing, so a collapsed region takes
 * up almost no room in the editor.
 */
internal class MarkdownFoldRegionRenderer : CustomFoldRegionRenderer {
  override fun calcWidthInPixels(region: CustomFoldRegion): Int = 1
  override fun calcHeightInPixels(region: CustomFoldRegion): Int = 1
  override fun paint(region: CustomFoldRegion, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
  }
}
