package com.intellij.jupyter.py.connections.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.server.JupyterServerPathUtils
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId

import kotlin.io.path.relativeTo

/**
 * Handles Jupyter paths for the notebooks
 *
 * When subtracting the relative path of the Jupyter server from the path of the notebook,
 * a final part of the path will be formed, which is then sent to the Jupyter server
 */
internal class JupyterServerPathProvider : NotebookPathProvider {
  override suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String? {
    // Only notebooks backed by a notebook model get a path; any other file yields null.
    val backedNotebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(file) ?: return null
    // Only notebooks in the Jupyter Python dialect are handled; other languages yield null.
    val jupyterDialect = backedNotebookVirtualFile.notebook?.language as? JupyterPyDialect ?: return null

    if (file is JupyterRemoteVirtualFile) {
      // special case for remote file, there is no need to calculate the path
      return file.remotePath.jupyterPath
    }

    // No known server path falls back to a module-relative or synthetic name instead of failing.
    val serverPath = (server as? JupyterServerEx)?.getOrCalculateServerPath(project)
                     ?: return generateNotRelativeToServerPath(project, file)

    val nioNotebookPath = file.toNioPath()

    // Prefix check is by path components, so a notebook outside the server root never gets a "../"
    // path.
    return if (nioNotebookPath.startsWith(serverPath)) {
      // Example: server /home/u, notebook /home/u/nb/a.ipynb gives "nb/a.ipynb".
      nioNotebookPath.relativeTo(serverPath).toString()
    }
    else {
      generateNotRelativeToServerPath(project, file)
    }
  }

  private fun generateNotRelativeToServerPath(project: Project, file: VirtualFile): String {
    val custom = generateCustomName(file)

    // A module-relative path is preferred; the synthetic name is used when there is no module or
    // no relative path.
    val moduleDir = ModuleUtil.findModuleForFile(file, project)
    if (moduleDir != null) {
      return JupyterServerPathUtils.getRelativePathFromModule(moduleDir, file)
               ?.toCanonicalPath()
             ?: custom
    }

    return custom
  }

  /**
   * Builds e.g. "localFileConnectedToRemoteServer_42_a.ipynb"; the file id keeps names from
   * colliding across files sharing a name, and "unknown" stands in when there is no id.
   */
  private fun generateCustomName(file: VirtualFile): String {
    val parts = mutableListOf(
      "localFileConnectedToRemoteServer",
      if (file is VirtualFileWithId) {
        file.id.toString()
      }
      else {
        "unknown"
      },
      file.name
    )

    return parts.joinToString("_")
  }
}
