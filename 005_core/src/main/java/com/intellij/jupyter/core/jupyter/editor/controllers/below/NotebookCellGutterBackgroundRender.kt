/*
 * Paints the gutter beside an inlay over the inlay's full height. The colour is the given
 * component's background, read at each paint, so colour changes made by the below-cell panel show
 * up on the next repaint.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JComponent

internal class NotebookCellGutterBackgroundRender(val inlay: Inlay<*>?, val backgroundColorComponent: JComponent?) : NotebookLineMarkerRenderer(null) {
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
    editor as EditorImpl
    // Until the inlay exists, or if none was given, nothing is painted.
    val inlayBounds = inlay?.bounds ?: return

    NotebookUtil.paintNotebookCellBackgroundGutter(editor, g, r, inlayBounds.y, inlayBounds.height, color = backgroundColorComponent?.background)
  }
}
