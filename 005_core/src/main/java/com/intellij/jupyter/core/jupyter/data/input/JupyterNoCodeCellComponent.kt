/*
 * Provides a view component for notebook cells without code and paints their gutter background
 * through a line-marker highlighter. The highlighter controller owns a custom renderer whose paint
 * call reads calculateBounds each time, so the painted stripe follows the component's current
 * vertical span rather than the highlighter's own rectangle. The controller lives as long as the
 * component, and subclasses may override how inlays are rebuilt.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.controllers.selfUpdate.common.NotebookCellSelfHighlighterController
import com.intellij.notebooks.visualization.ui.CustomFoldingEditorCellViewComponent
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.getUpdateManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.util.Disposer
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JComponent

open class JupyterNoCodeCellComponent(cell: EditorCell, component: JComponent) : CustomFoldingEditorCellViewComponent(cell, component) {
  private val highlighterController = object : NotebookCellSelfHighlighterController(cell) {
    override fun createLineMarkerRender(rangeHighlighter: RangeHighlighterEx) = object : LineMarkerRendererEx {
      override fun getPosition() = LineMarkerRendererEx.Position.CUSTOM
      override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
        val bounds = calculateBounds()
        NotebookUtil.paintNotebookCellBackgroundGutter(editor as EditorImpl, g, r, bounds.y, bounds.height)
      }
    }
  }

  init {
    // Registering the controller as a child disposable means it is disposed together with this
    // component.
    Disposer.register(this, highlighterController)
  }

  /** Rebuilds the highlighter inlays inside an editor update. */
  open fun doCheckAndRebuildInlays() {
    highlighterController.editorCell.editor.getUpdateManager().update { _ ->
      highlighterController.checkAndRebuildInlays()
    }
  }
}
