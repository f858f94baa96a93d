/*
 * Clears the notebook's Jupyter outputs through the editor on a background coroutine. When the
 * action came from a Swing component, it also shows a short confirmation balloon under that
 * component.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent
import javax.swing.JLabel

class JupyterClearOutputsAction private constructor() : JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val editor = event.dataContext.getJupyterEditor() ?: return
    val file: BackedNotebookVirtualFile = event.getNotebookFile() ?: return
    // The clear runs asynchronously, so the balloon below can appear before the outputs are
    // actually gone.
    launchBackground {
      editor.clearJupyterOutputs(project, file)
    }

    // The balloon needs a JComponent source, such as a toolbar button. With any other source, or
    // no input event, the clear still runs but no balloon is shown.
    val source = event.inputEvent?.source as? JComponent ?: return
    showNotificationBalloon(source)
  }

  private fun showNotificationBalloon(source: JComponent) {
    val headerLabel = JupyterBundle.message("action.JupyterClearOutputsAction.notification")
    // The balloon fades out after 500 ms and is placed just below the triggering component.
    JBPopupFactory.getInstance()
      .createBalloonBuilder(JLabel(headerLabel))
      .setFadeoutTime(500)
      .createBalloon()
      .show(RelativePoint.getSouthOf(source), Balloon.Position.below)
  }
}
