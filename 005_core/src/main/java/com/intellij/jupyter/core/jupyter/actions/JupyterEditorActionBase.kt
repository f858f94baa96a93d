/*
 * Base for Jupyter editor actions whose update logic is held in a JupyterActonUpdater built once
 * per instance. Subclasses extend createActionUpdater by deriving from the super result, and
 * update is final, so every subclass is updated through that updater on a background thread.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getInJupyterFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class JupyterEditorActionBase : AnAction(), JupyterEditorAction {
  final override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * This field is set during construction by calling an open method, so an override runs before
   * the subclass's own fields are initialized and must not read them.
   */
  private val actonUpdater: JupyterActonUpdater = createActionUpdater()

  protected open fun createActionUpdater(): JupyterActonUpdater = getJupyterActionUpdater().derive {
    addEnabledProvider { _, e ->
      getInJupyterFile(e)
    }

    addVisualCustomizer { _, e ->
      if (e.place == ActionPlaces.PROJECT_VIEW_POPUP) {
        // In the project view popup a disabled action is hidden rather than shown greyed out.
        e.presentation.isVisible = e.presentation.isEnabled
      }
    }
  }

  final override fun update(e: AnActionEvent) {
    actonUpdater.update(this, e)
  }
}
