/*
 * Finds the tool window that should host a notebook's variables by asking every registered
 * selector extension in turn. Implementations return null to decline, and the companion's lookup
 * returns the first window offered, or null.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow

interface JupyterNotebookToolWindowSelector {
  fun getAvailableToolWindow(project: Project, virtualFile: BackedNotebookVirtualFile): ToolWindow?

  companion object {
    private const val ID = "com.intellij.jupyter.core.jupyter.notebookToolWindowSelector"

    private val EP_NAME: ExtensionPointName<JupyterNotebookToolWindowSelector> = ExtensionPointName.create(ID)

    private val LOG: Logger = thisLogger()

    fun getAvailableToolWindow(project: Project, virtualFile: BackedNotebookVirtualFile): ToolWindow? {
      val extensionList = EP_NAME.extensionList
      // Stops at the first non-null window, so extension order decides between candidates; an
      // empty extension list, or all selectors returning null, logs a warning and yields null.
      return extensionList.firstNotNullOfOrNull { it.getAvailableToolWindow(project, virtualFile) } ?: run {
        LOG.warn("No suitable ToolWindow found for $virtualFile")
        null
      }
    }
  }
}
