/*
 * Picks the icon for Python notebook files: a server-waiting icon while the file's execution
 * manager holds a session, else the plain Jupyter status icon.
 */
package com.intellij.jupyter.py.connections.execution

import com.intellij.ide.FileIconProvider
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

class JupyterPyRunningNotebookFileIconProvider : FileIconProvider {
  override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
    // Without a project no execution manager can be looked up, so no icon is given.
    if (project == null) {
      return null
    }
    if (!file.isPyNotebook) {
      return null
    }
    val executionManager = JupyterExecutionManager.getInstance(project, file)
    return if (executionManager.hasSession()) {
      JupyterCoreIcons.Server.Jupyter_waiting
    }
    else {
      JupyterCoreIcons.StatusBarJupyter
    }
  }
}
