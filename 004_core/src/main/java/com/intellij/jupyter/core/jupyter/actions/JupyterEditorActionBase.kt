package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getInJupyterFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Helper class that declares action usage for virtual Jupyter notebooks.
 *
 * See also [JupyterEditorAction]
 */
abstract class JupyterEditorActionBase : AnAction(), JupyterEditorAction {
  final override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  /**
   * Built once per instance during construction, so an override of createActionUpdater runs before
   * subclass fields are initialized.
   */
  private val actionUpdater = createActionUpdater()

  protected open fun createActionUpdater(): JupyterActonUpdater = getJupyterActionUpdater().derive {
    // Enabled only when the event resolves to a Jupyter file.
    addEnabledProvider { _, event ->
      event.getInJupyterFile()
    }
    addVisualCustomizer { _, event ->
      // Disabled menu items should not be visible in the 'Project view' context menu
      if (event.place == ActionPlaces.PROJECT_VIEW_POPUP) {
        // Visibility follows the enabled state computed by the providers, so those must run before
        // this customizer.
        event.presentation.isVisible = event.presentation.isEnabled
      }
    }
  }

  /**
   * Final so every subclass shares the same enable and visibility rules from the updater.
   */
  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }
}
