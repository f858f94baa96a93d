/*
 * Returns the shared Jupyter tool window only for notebooks whose language is the Python Jupyter
 * dialect, creating the window if it does not exist yet. For any other notebook it returns null.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.jupyter.core.jupyter.variables.common.JupyterNotebookToolWindowSelector
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow

class PythonJupyterPanelSelectorJupyter : JupyterNotebookToolWindowSelector {
  override fun getAvailableToolWindow(project: Project, virtualFile: BackedNotebookVirtualFile): ToolWindow? {
    return if (virtualFile.notebook.language == JupyterPyDialect) {
      getOrCreateJupyterToolWindow(project)
    } else null
  }
}
