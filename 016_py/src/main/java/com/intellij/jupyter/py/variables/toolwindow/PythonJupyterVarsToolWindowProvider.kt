/*
 * Supplies the Python variables panel: isSupported accepts only notebooks whose language is the
 * Python Jupyter dialect, and getToolWindowPanel builds a new panel for the given project and file
 * on every call.
 */
package com.intellij.jupyter.py.variables.toolwindow

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project

class PythonJupyterVarsToolWindowProvider : NotebookVarsToolWindowPanelProvider {
  override fun isSupported(virtualFile: BackedNotebookVirtualFile): Boolean {
    return virtualFile.notebook.language == JupyterPyDialect
  }

  override fun getToolWindowPanel(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel {
    return PythonJupyterVarsToolWindowPanel(project, virtualFile)
  }
}
