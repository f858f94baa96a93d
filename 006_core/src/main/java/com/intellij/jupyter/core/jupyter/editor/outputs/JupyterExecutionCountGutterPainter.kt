/*
 * Paints an output's execution count in the gutter, with the top shifted down by the top border
 * height, and paints nothing while the count is null.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Graphics
import java.awt.Rectangle

class JupyterExecutionCountGutterPainter(
  var executionCount: Int?,
  private val topBorderHeight: Int = 0,
) : NotebookOutputComponentFactory.GutterPainter {
  override fun paintGutter(editor: EditorImpl, g: Graphics, r: Rectangle) {
    val executionCount = executionCount ?: return
    paintExecutionCountOutGutter(editor, executionCount, g, r.width, r.y + topBorderHeight)
  }
}
