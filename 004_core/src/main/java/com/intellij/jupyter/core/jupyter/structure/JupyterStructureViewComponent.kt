/*
 * Shows the notebook structure tree built from a JupyterStructureViewModel. The component listens
 * for application-wide Jupyter settings changes and rebuilds the tree only when a
 * structure-related option changes. It puts the Jupyter settings action first in the toolbar group
 * and installs its own popup menu. Callers can look up the cell elements for a notebook interval
 * through the model.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.newStructureView.StructureViewComponent
import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsChangeListener
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

internal class JupyterStructureViewComponent(
  fileEditor: FileEditor?,
  treeModel: JupyterStructureViewModel,
  project: Project,
) : StructureViewComponent(fileEditor, treeModel, project, false) {

  /**
   * The cast holds because the constructor always hands the superclass a
   * JupyterStructureViewModel.
   */
  override fun getTreeModel(): JupyterStructureViewModel = super.getTreeModel() as JupyterStructureViewModel

  init {
    // Connecting with this component as parent disposable ends the subscription when the component
    // is disposed.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsChangeListener { oldSettings, newSettings ->
        if(shouldUpdateStructure(oldSettings, newSettings)) {
          rebuild()
        }
      })
  }

  override fun addGroupByActions(result: DefaultActionGroup) {
    val setting = ActionManager.getInstance().getAction("JupyterGeneralSettingsAction")
    // Constraints.FIRST places the settings action before the inherited group-by actions added on
    // the next line.
    result.add(setting, Constraints.FIRST)
    super.addGroupByActions(result)
  }

  /**
   * Only these four structure options trigger a rebuild; other settings changes leave the tree as
   * it is.
   */
  private fun shouldUpdateStructure(oldSettings: JupyterSettings, newSettings: JupyterSettings): Boolean {
    return oldSettings.showPythonCellsInStructure != newSettings.showPythonCellsInStructure ||
           oldSettings.showPythonCellsInStructureMode != newSettings.showPythonCellsInStructureMode ||
           oldSettings.showHeadingNumbersInStructure != newSettings.showHeadingNumbersInStructure ||
           oldSettings.showHeadingNumbersInStructureMode != newSettings.showHeadingNumbersInStructureMode
  }

  fun getElementsByInterval(interval: NotebookCellLines.Interval): List<JupyterStructureViewCellElement>? {
    // The model does the lookup, and null is passed through when it has no entry for the interval.
    return treeModel.getComponentsByInterval(interval)
  }

  override fun installTreePopupHandlers() {
    CustomizationUtil.installPopupHandler(tree, "JupyterStructureViewPopupMenu", "StructureViewPopup")
  }
}
