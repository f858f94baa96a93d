/*
 * Marks notebooks in the Python Jupyter dialect as supported and gives each one a
 * PythonJupyterVarsToolWindowPanel with no console view.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project

class PythonJupyterVarsToolWindowProvider: NotebookVarsToolWindowPanelProvider {
  /**
   * Uses the same dialect check as PythonJupyterPanelSelectorJupyter, so both treat the same
   * notebooks as Python.
   */
  override fun isSupported(virtualFile: BackedNotebookVirtualFile): Boolean {
    return virtualFile.notebook.language == JupyterPyDialect
  }

  override fun getToolWindowPanel(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel {
    return PythonJupyterVarsToolWindowPanel(project, virtualFile, null)
  }
}
