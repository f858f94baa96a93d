/*
 * Supplies the "running" icon for a Jupyter notebook file while the running-notebook tracker
 * reports it as running. Returning null in every other case leaves the icon to the platform's
 * other providers.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.ide.FileIconProvider
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.jupyter.core.jupyter.execution.JupyterRunningNotebookTracker
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.Icon

private class JupyterRunningNotebookFileIconProvider : FileIconProvider {
  override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
    if (project == null)
      return null

    if (!FileTypeRegistry.getInstance().isFileOfType(file, JupyterFileType))
      return null

    // Backed virtual files get no running icon from this provider, even when they are Jupyter
    // files.
    if (file is BackedVirtualFile)
      return null

    return if (JupyterRunningNotebookTracker.getInstance().isRunning(file))
      JupyterCoreIcons.JupyterNotebookRunning
    else
      null
  }

}
