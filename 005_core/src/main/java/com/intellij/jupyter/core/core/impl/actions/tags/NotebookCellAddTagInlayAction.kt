/*
 * Opens a dialog for adding a tag to a notebook cell when the action is triggered from the panel
 * below a cell delimiter. The action appears only when the registry flag
 * "jupyter.cell.metadata.tags" is on, and it defaults to off.
 */
package com.intellij.jupyter.core.core.impl.actions.tags

import com.intellij.jupyter.core.editor.ui.NotebookCellAddTagDialog
import com.intellij.jupyter.core.fus.JupyterFusAddTagSource
import com.intellij.jupyter.core.jupyter.helper.contextComponent
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.notebooks.ui.visualization.NotebookBelowCellDelimiterPanel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.registry.Registry
import java.awt.Point
import javax.swing.SwingUtilities

class NotebookCellAddTagInlayAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    event.presentation.isEnabledAndVisible = Registry.`is`("jupyter.cell.metadata.tags", false)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor: Editor = e.editor ?: return
    // Any other context component ends the action silently, because the cell index comes from this
    // panel.
    val component : NotebookBelowCellDelimiterPanel = e.contextComponent as? NotebookBelowCellDelimiterPanel ?: return
    val dialog = NotebookCellAddTagDialog(project, editor, component.cellIndex, JupyterFusAddTagSource.INLAY_BUTTON)
    val sourceComponent = e.inputEvent?.component
    val point = sourceComponent?.location
    // Without an input component the dialog keeps its default position. Otherwise the point is
    // converted to screen coordinates and moved down by the component's height: a converted (100,
    // 200) with height 24 becomes (100, 224), which places the dialog just under the button.
    if(point != null && sourceComponent != null) {
      SwingUtilities.convertPointToScreen(point, sourceComponent)
      val newLoc = Point(point.x, point.y + sourceComponent.height)
      dialog.location = newLoc
    }
    dialog.show()
  }
}
