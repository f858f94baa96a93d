/*
 * Maps a notebook file to the path string a Jupyter server knows it by. Remote virtual files
 * already carry their server path. Local files inside the server's root directory get a path
 * relative to that root. Any other local file falls back to a canonical path relative to its
 * module, or else to a synthetic name.
 */
package com.intellij.jupyter.py.connections.notebook

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.server.JupyterServerPathUtils
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import kotlin.io.path.relativeTo

object JupyterServerPathProvider {
  const val LOCAL_FILE_CONNECTED_TO_REMOTE_SERVER_PREFIX: String = "localFileConnectedToRemoteServer"

  suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String? {
    if (file is JupyterRemoteVirtualFile) {
      return file.remotePath.jupyterPath
    }

    // Servers that are not JupyterServerEx, or that have no known root, skip straight to the
    // fallback.
    val serverPath = (server as? JupyterServerEx)?.getOrCalculateServerPath(project) ?: return generateNotRelativeToServerPath(project, file)
    val nioNotebookPath = file.toNioPath()
    // startsWith compares whole path components, so root /srv and file /srv/a/b.ipynb give
    // a/b.ipynb.
    if (!nioNotebookPath.startsWith(serverPath)) {
      return generateNotRelativeToServerPath(project, file)
    }
    return nioNotebookPath.relativeTo(serverPath).toString()
  }

  private fun generateNotRelativeToServerPath(project: Project, file: VirtualFile): String {
    val noteName = generateCustomName(file)
    val module = ModuleUtil.findModuleForFile(file, project) ?: return noteName
    val relativePathFromModule = JupyterServerPathUtils.getRelativePathFromModule(module, file) ?: return noteName
    return NioPathUtil.toCanonicalPath(relativePathFromModule) ?: noteName
  }

  private fun generateCustomName(file: VirtualFile): String {
    // Id 42 and file x.ipynb give localFileConnectedToRemoteServer_42_x.ipynb; files without an id
    // get "unknown".
    val fileId = (file as? VirtualFileWithId)?.id?.toString() ?: "unknown"
    return "${LOCAL_FILE_CONNECTED_TO_REMOTE_SERVER_PREFIX}_${fileId}_${file.name}"
  }
}
