/*
 * Builds the strip shown under a cell, with the tags panel on the right and the execution status
 * panel on the left. Appearance color properties and the cell frame state are bound so that any
 * change re-runs updateBackgroundAndBorderColor. That method paints the background and a one-pixel
 * bottom line. The line takes the frame color while the frame is visible, otherwise the background
 * color, so it blends in. Both child controllers and every binding are registered under this
 * controller, so disposing it releases them all.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.jupyter.editor.controllers.below.execution.NotebookCellExecutionPanelController
import com.intellij.jupyter.core.jupyter.editor.controllers.below.tags.NotebookCellTagsPanelController
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.afterDistinctChange
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.providers.frame.EditorCellFrameManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Cursor
import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * 1. Panel with tags and execution status
 * 2. Draw a line between panels
 */
class NotebookBelowCellPanelController(
  val editorCell: EditorCell,
) : Disposable.Default {

  val component = JPanel(BorderLayout())

  private val tagPanel = NotebookCellTagsPanelController(editorCell).also {
    Disposer.register(this, it)
  }

  private val executionPanel = NotebookCellExecutionPanelController(editorCell).also {
    Disposer.register(this, it)
  }

  private val frameManager: EditorCellFrameManager?
    get() = editorCell.cellFrameManager

  private val editor = editorCell.editor

  /**
   * Padding applied above and below the content. It is a quarter of the cell border height, using
   * integer division: for example, 8 gives 2 pixels and 6 gives 1.
   */
  private val delimiterHeight: Int = NotebookUtil.getNotebookAppearance(editor).cellBorderHeight / 4

  init {
    // A cell with no interval has a null type, so it takes the else branch and listens to the
    // editor background.
    if (editorCell.intervalOrNull?.type == CellType.CODE) {
      NotebookUtil.getNotebookAppearance(editor).codeCellBackgroundColor.bind(this) {
        updateBackgroundAndBorderColor()
      }
    } else {
      NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.bind(this) {
        updateBackgroundAndBorderColor()
      }
    }
    // With no frame manager nothing is bound here, and updates only come from the color bindings.
    frameManager?.state?.afterDistinctChange(this) {
      updateBackgroundAndBorderColor()
    }

    component.add(tagPanel.component, BorderLayout.EAST)
    // The setting is read once, so changing it later does not add or remove the execution panel on
    // this instance.
    if (JupyterSettings.instance.executionTimeShowMode != JupyterShowExecutionTimeMode.HIDDEN) {
      component.add(executionPanel.component, BorderLayout.WEST)
    }

    component.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)

    // First paint, before any bound value changes.
    updateBackgroundAndBorderColor()
  }

  private fun updateBackgroundAndBorderColor() {
    // Without a frame manager the panel keeps its default background and has no border.
    val frameManager = frameManager ?: return
    val state = frameManager.state.get()
    // Every non-markdown cell, including one whose interval is null, uses the code cell
    // background.
    val backgroundColor = if (editorCell.intervalOrNull?.type != CellType.MARKDOWN) {
      NotebookUtil.getNotebookAppearance(editor).codeCellBackgroundColor.get()
    }
    else {
      NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.get()
    }
    if (component.background != backgroundColor) {
      component.background = backgroundColor
    }
    val frameBorderColor = if (state.isVisible) state.color
    else backgroundColor

    // The border is rebuilt on each call so it picks up both the current frame color and the
    // padding.
    component.border = BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(0, 0, 1, 0, frameBorderColor),
      BorderFactory.createEmptyBorder(delimiterHeight, 0, delimiterHeight, 0)
    )
    component.repaint()
  }
}
