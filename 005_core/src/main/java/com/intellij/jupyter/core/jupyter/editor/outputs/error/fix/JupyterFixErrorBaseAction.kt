/*
 * Base for toolbar actions that offer a fix for an error shown in a Jupyter cell's outputs. update
 * enables and shows the action only while the selected cell holds an error output, and the
 * protected getErrorOutput lets subclasses reach that same output.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error.fix

import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction

abstract class JupyterFixErrorBaseAction : DumbAwareAction() {
  init {
    // Makes the toolbar button show its text label, drawn in a small font.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    templatePresentation.putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
  }

  override fun update(e: AnActionEvent) {
    val errorOutput: JupyterErrorOutput? = getErrorOutput(e)
    // Hidden and disabled together, so the button only appears for cells that failed.
    e.presentation.isEnabledAndVisible = errorOutput != null
    super.update(e)
  }

  /**
   * Looking for first error output in current cell
   */
  protected fun getErrorOutput(e: AnActionEvent): JupyterErrorOutput? {
    val dataContext: DataContext = e.dataContext
    val cell: JupyterCell = dataContext.getSelectedJupyterCell() ?: return null
    // Returns the first error output in list order; null when no cell is selected, the cell has no
    // outputs, or none of them is an error.
    val errorOutput: JupyterErrorOutput? = cell.outputs?.outputs?.find { it is JupyterErrorOutput } as? JupyterErrorOutput
    return errorOutput
  }
}
