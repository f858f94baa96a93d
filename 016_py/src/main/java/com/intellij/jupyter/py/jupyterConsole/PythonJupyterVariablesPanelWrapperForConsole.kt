/*
 * Adapts the notebook variables panel wrapper to a Jupyter console. getOriginalNotebookVirtualFile
 * keeps the original notebook's origin file. The current notebook resolves to the console notebook
 * linked to it, looked up through JupyterConsoleService, and falls back to the passed file when no
 * link exists.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.variables.JupyterVariablesPanelWrapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class PythonJupyterVariablesPanelWrapperForConsole(
  project: Project,
  private val originalNotebookFile: BackedNotebookVirtualFile,
) : JupyterVariablesPanelWrapper(project) {

  private var consoleNotebookFile: BackedNotebookVirtualFile? = null

  init {
    currentPanel = null
  }

  private fun getConsoleNotebookFile(): BackedNotebookVirtualFile? {
    consoleNotebookFile?.let { return it }

    // A null result is not cached, so the lookup repeats on later calls until a linked notebook is
    // found; after that the stored file is returned without asking again.
    consoleNotebookFile = JupyterConsoleService.findLinkedNotebook(originalNotebookFile)
    return consoleNotebookFile
  }

  override fun getOriginalNotebookVirtualFile(): VirtualFile {
    return originalNotebookFile.originFile
  }

  override fun getCurrentNotebookFile(notebookVirtualFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile {
    return getConsoleNotebookFile() ?: notebookVirtualFile
  }
}
