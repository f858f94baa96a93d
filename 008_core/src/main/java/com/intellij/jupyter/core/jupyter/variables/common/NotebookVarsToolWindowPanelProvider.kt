/*
 * Picks the variables panel for a notebook. The first registered extension whose isSupported
 * accepts the file builds it, and DefaultJupyterVarsToolWindowPanel is used when none does.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface NotebookVarsToolWindowPanelProvider {
    fun isSupported(virtualFile: BackedNotebookVirtualFile): Boolean
    fun getToolWindowPanel(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel
    companion object {
        private const val ID = "com.intellij.jupyter.core.jupyter.notebookVarsToolWindowPanelProvider"
        fun getAvailableToolWindowPanel(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel {
            // Extensions are checked in order, so a later provider that also supports the file is
            // never asked.
            return EP_NAME.extensions.find { it.isSupported(virtualFile) }?.getToolWindowPanel(project, virtualFile)
                   ?: DefaultJupyterVarsToolWindowPanel(project, virtualFile)
        }

        private val EP_NAME: ExtensionPointName<NotebookVarsToolWindowPanelProvider> = ExtensionPointName.create(ID)
    }
}
