/*
 * Toggles the scrolling flag on a single cell's outputs. Both isSelected and setSelected find the
 * EditorCell through getCell, then read or write its outputs' scrollingEnabled value. If any
 * lookup fails, the toggle shows as unselected and clicks do nothing.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeepPopupOnPerform
import com.intellij.openapi.project.DumbAwareToggleAction

/**
 * Action to enable and disable scrolling of output of the selected cell in a Jupyter notebook
 */
internal class JupyterEnableCellOutputScrollingAction private constructor() : DumbAwareToggleAction(), JupyterEditorAction {
  init {
    // Never closes the popup holding this toggle once it is performed.
    templatePresentation.keepPopupOnPerform = KeepPopupOnPerform.Never
  }
  override fun isSelected(e: AnActionEvent): Boolean = getCell(e)?.outputs?.scrollingEnabled?.get() ?: false

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    getCell(e)?.outputs?.scrollingEnabled?.set(state)
  }

  /**
   * Needs a project, a Jupyter editor whose file passes BackedNotebookVirtualFile.takeIfBacked,
   * and exactly one selected interval; selecting several cells yields null.
   */
  fun getCell(e: AnActionEvent): EditorCell? {
    e.project ?: return null
    val editor = e.dataContext.getJupyterEditor() ?: return null
    editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return null

    val selectedInterval = JupyterHelper.getSelectedIntervals(e.dataContext)?.singleOrNull() ?: return null
    // A new pointer for the selected interval is the key used to ask the inlay manager for the
    // matching EditorCell.
    val pointer = NotebookIntervalPointerFactory.get(editor).create(selectedInterval)
    val inlayManager = NotebookCellInlayManager.get(editor) ?: return null
    return inlayManager.getCell(pointer)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
