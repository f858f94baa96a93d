/*
 * Chooses the Variables tool window panel for a notebook file. Providers registered under the
 * extension point are checked in extension-list order, and the first one that accepts the file
 * builds the panel. If no provider accepts it, the default panel is created.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Provides the Variables tool window panel for supported notebook files.
 * **See also**: [EP_NAME]
 */
interface NotebookVarsToolWindowPanelProvider {
  /**
   * Only the first provider that returns true here is asked for a panel.
   */
  fun isSupported(virtualFile: BackedNotebookVirtualFile): Boolean
  fun getToolWindowPanel(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel

  companion object {
    // Extension point name
    private const val ID = "com.intellij.jupyter.core.jupyter.notebookVarsToolWindowPanelProvider"

    /**
     * Kept private, so providers are looked up only through getAvailableToolWindowPanel.
     */
    private val EP_NAME: ExtensionPointName<NotebookVarsToolWindowPanelProvider> =
      ExtensionPointName.create(ID)

    fun getAvailableToolWindowPanel(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel {
      val registeredToolWindowPanel = EP_NAME.extensionList.firstOrNull { provider ->
        provider.isSupported(virtualFile)
      }?.getToolWindowPanel(project, virtualFile)
      // The result is never null: the default panel covers the case where no provider matches.
      return registeredToolWindowPanel ?: DefaultJupyterVarsToolWindowPanel(project, virtualFile)
    }
  }
}
