/*
 * Resolves execution settings for a notebook by asking registered extensions in turn and falling
 * back to the shared default when none answers.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.settings

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface JupyterExecutionSettingsProvider {
  fun getSettings(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterExecutionSettings?

  companion object {
    private val EP_NAME: ExtensionPointName<JupyterExecutionSettingsProvider> = ExtensionPointName.create("com.intellij.jupyter.core.jupyter.executionSettingsProvider")

    fun getSettings(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterExecutionSettings {
      // firstNotNullOfOrNull stops at the first provider that returns non-null, so extension order
      // sets precedence, and a null lets the next provider answer.
      val settings = EP_NAME.extensionList.firstNotNullOfOrNull { it.getSettings(project, notebookFile) }
      return settings ?: defaultJupyterExecutionSettings
    }
  }
}
