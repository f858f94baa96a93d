/*
 * Paints the gutter next to the delimiter inlay shown above a code cell. It fills only the lower
 * sliver of that inlay, the part just above the cell's top border, using the delimiter panel's
 * roof colour.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.above

import com.intellij.notebooks.ui.visualization.NotebookAboveCellDelimiterPanel
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.notebooks.visualization.controllers.selfUpdate.common.NotebookCellSelfInlayController
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Graphics
import java.awt.Rectangle

internal class NotebookAboveCodeCellGutterLineMarkerRenderer(
    private val inlayController: NotebookCellSelfInlayController,
    private val component: NotebookAboveCellDelimiterPanel
) : NotebookLineMarkerRenderer(null) {
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
    // The renderer requires an EditorImpl; any other Editor makes this cast throw.
    editor as EditorImpl
    // Until the inlay exists there is nothing to line up with, so nothing is painted.
    val inlayBounds = inlayController.inlay?.bounds ?: return
    // Draw the part that is outside the cell, like
    //
    //          ______  <----- this is the top border of the cell
    //         | code |  <----- we draw this part
    //         |______|

    val bottomRectHeight = NotebookUtil.getNotebookAppearance(editor).cellBorderHeight / 2

    // The strip ends at the inlay's bottom edge. For example, cellBorderHeight 10 gives
    // bottomRectHeight 5 (integer division, so 7 would give 3). With inlay y=100 and height=20 it
    // paints from 115 for 5 pixels.
    NotebookUtil.paintNotebookCellBackgroundGutter(
      editor,
      g, r,
      top = inlayBounds.y + inlayBounds.height - bottomRectHeight,
      height = bottomRectHeight,
      color = component.cellRoofColor
    )
  }
}
