/*
 * Badges the "Jupyter Variables" tool window icon when a notebook environment update arrives while
 * the window is hidden, and restores the plain icon once the window is shown or activated. Hiding
 * the window also turns off auto-showing it on execution. Both paths use one lazily built
 * BadgeIconSupplier.
 */
package com.intellij.jupyter.py.pro.toolwindows

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.variables.common.JupyterEnvironmentUpdateListener
import com.intellij.jupyter.py.pro.JupyterPYProIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.openapi.wm.ex.ToolWindowManagerListener.ToolWindowManagerEventType
import com.intellij.ui.BadgeIconSupplier
import com.intellij.xdebugger.frame.XValueChildrenList

class JupyterToolWindowManagerListener(private val project: Project) : JupyterEnvironmentUpdateListener, ToolWindowManagerListener {

  override fun onJupyterEnvironmentUpdated(backedNotebookVirtualFile: BackedNotebookVirtualFile, values: XValueChildrenList?) {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Jupyter Variables") ?: return
    // A visible window needs no badge, since the user already sees the variables.
    if (toolWindow.isVisible) {
      return
    }

    launchEdt {
      toolWindow.icon = icon.infoIcon
    }
  }

  override fun stateChanged(toolWindowManager: ToolWindowManager, toolWindow: ToolWindow, changeType: ToolWindowManagerEventType) {
    val toolWindowId = toolWindow.id
    if (toolWindowId != "Jupyter Variables") return
    if (changeType == ToolWindowManagerEventType.HideToolWindow) {
      // Hiding the window is taken as opting out, and nothing here turns the setting back on.
      JupyterSettings.getInstance().autoShowVariablesToolWindowOnExecution = false
    }
    if (changeType == ToolWindowManagerEventType.ShowToolWindow || changeType == ToolWindowManagerEventType.ActivateToolWindow) {
      toolWindow.icon = icon.originalIcon
    }
  }

  /**
   * Built once on first use, so the badged and original icons come from one supplier.
   */
  internal val icon by lazy {
    BadgeIconSupplier(JupyterPYProIcons.JupyterVariablesToolWindow)
  }
}
