// Stand-in for the host's cell view that shows a Swing component in place of the cell's lines, folded into a custom region of the component's height.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.UpdateContext
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D
import javax.swing.JComponent

open class CustomFoldingEditorCellViewComponent(val cell: EditorCell, private val component: JComponent) : EditorCellViewComponent() {
  private var foldingRegion: CustomFoldRegion? = null

  fun getComponentForTest(): JComponent = component

  override fun calculateBounds(): Rectangle = foldingRegion?.let {
    val bounds = cell.linesBounds()
    Rectangle(bounds.x, bounds.y, bounds.width, component.preferredSize.height)
  } ?: cell.linesBounds()

  /** Folds the cell's lines into one region drawn as the component, once. */
  override fun updateCellFolding(ctx: UpdateContext) {
    if (foldingRegion != null) return
    val lines = cell.interval.lines
    ctx.addFoldingOperation { model ->
      if (foldingRegion == null) {
        foldingRegion = model.addCustomLinesFolding(lines.first, lines.last, object : CustomFoldRegionRenderer {
          override fun calcWidthInPixels(region: CustomFoldRegion): Int = component.preferredSize.width
          override fun calcHeightInPixels(region: CustomFoldRegion): Int = component.preferredSize.height
          override fun paint(region: CustomFoldRegion, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {}
        })
      }
    }
  }

  override fun dispose() {
    val region = foldingRegion ?: return
    foldingRegion = null
    val model = (cell.editor as com.intellij.openapi.editor.ex.EditorEx).foldingModel
    model.runBatchFoldingOperation { model.removeFoldRegion(region) }
  }
}
