/*
 * Owns the Swing panel shown under a notebook cell. The tags panel sits on the right, and the
 * execution panel sits on the left unless the execution-time setting is HIDDEN. The panel's
 * background and bottom border depend on the cell type, the appearance colours and the cell frame
 * state. Colour bindings and frame-state changes all call one update method, which init also calls
 * once at its end so the first paint is correct. Both child controllers and the listeners are
 * bound to this Disposable.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.jupyter.editor.controllers.below.execution.NotebookCellExecutionPanelController
import com.intellij.jupyter.core.jupyter.editor.controllers.below.tags.NotebookCellTagsPanelController
import com.intellij.notebooks.ui.afterDistinctChange
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.providers.frame.CellFrameState
import com.intellij.notebooks.visualization.ui.providers.frame.EditorCellFrameManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import javax.swing.BorderFactory
import javax.swing.JPanel

internal class NotebookBelowCellPanelController(val editorCell: EditorCell) : Disposable.Default {
  val component = JPanel(BorderLayout())

  val tagPanel = NotebookCellTagsPanelController(editorCell).also {
    Disposer.register(this, it)
  }

  val executionPanel = NotebookCellExecutionPanelController(editorCell).also {
    Disposer.register(this, it)
  }

  private fun getFrameManager() = editorCell.cellFrameManager

  val editor: EditorImpl = editorCell.editor

  /**
   * Padding above and below the panel content. For example, cellBorderHeight 10 gives 2, so the
   * panel gains 2 + 2 pixels plus the 1-pixel bottom line.
   */
  private val delimiterHeight = NotebookUtil.getNotebookAppearance(editor).cellBorderHeight / 4

  init {
    val intervalOrNull = editorCell.intervalOrNull
    // The colour to follow is chosen from the cell type at construction. A null interval falls
    // into the else branch and follows the editor background.
    if (intervalOrNull?.type == NotebookCellLines.CellType.CODE) {
      NotebookUtil.getNotebookAppearance(editor).codeCellBackgroundColor.bind(this) { updateBackgroundAndBorderColor() }
    }
    else {
      NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.bind(this) { updateBackgroundAndBorderColor() }
    }
    // afterDistinctChange fires only when the frame state really changes. With no frame manager,
    // no listener is added.
    getFrameManager()?.state?.afterDistinctChange(this) {
      updateBackgroundAndBorderColor()
    }

    component.add(tagPanel.component, BorderLayout.EAST)
    // This setting is checked only here, so a later change does not add or remove the execution
    // panel from an existing cell.
    if (JupyterSettings.getInstance().executionTimeShowMode != JupyterShowExecutionTimeMode.HIDDEN) {
      component.add(executionPanel.component, BorderLayout.WEST)
    }
    component.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)

    updateBackgroundAndBorderColor()
  }

  private fun updateBackgroundAndBorderColor() {
    // With no frame manager the update does nothing, so the panel keeps its current background and
    // border.
    val frameManager = getFrameManager() ?: return
    val state = frameManager.state.get()

    val intervalOrNull = editorCell.intervalOrNull
    // Any cell not known to be Markdown, including one with a null interval, gets the code-cell
    // background.
    val backgroundColor =
      if (intervalOrNull?.type != NotebookCellLines.CellType.MARKDOWN)
        NotebookUtil.getNotebookAppearance(editor).codeCellBackgroundColor.get()
      else
        NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.get()


    // The background is assigned only when it differs, which avoids needless property-change work.
    if (component.background != backgroundColor) {
      component.background = backgroundColor
    }
    // A visible frame draws the bottom line in its own colour. Otherwise the line takes the
    // background colour and blends in.
    val frameBorderColor = if (state.isVisible) {
      state.color
    }
    else {
      backgroundColor
    }

    // The outer matte border draws only the 1-pixel bottom line. The inner empty border adds
    // delimiterHeight of space above and below.
    component.border = BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(0, 0, 1, 0, frameBorderColor),
      BorderFactory.createEmptyBorder(delimiterHeight, 0, delimiterHeight, 0)
    )
    component.repaint()
  }
}
