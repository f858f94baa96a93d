/*
 * Listens to the running-notebook tracker and asks the IDE to redraw a notebook file's appearance
 * whenever a session on it starts or stops, so file icon providers are queried again. Both events
 * share one path. The tracker's root for the connection URI gives a base path. The notebook is
 * looked up first on the local file system, then in the Jupyter remote file system. The change
 * event is then fired on the UI thread.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.ide.ui.VirtualFileAppearanceListener
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.execution.JupyterRunningNotebookTracker
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.InvalidPathException
import java.nio.file.Paths

private class JupyterRunningNotebookFileIconUpdater : JupyterRunningNotebookTracker.Listener {
  override fun sessionStarted(connParameters: JupyterConnectionParameters, path: String) {
    updateIcon(connParameters, path)
  }

  override fun sessionStopped(connParameters: JupyterConnectionParameters, path: String) {
    updateIcon(connParameters, path)
  }

  private fun updateIcon(connParameters: JupyterConnectionParameters, path: String) {
    // Nothing is refreshed when the tracker has no root for this URI, the root has no path, or
    // neither file system holds the file.
    val root = JupyterRunningNotebookTracker.getInstance()
      .getRoot(connParameters.uri) ?: return
    val basePath = root.path ?: return

    val originFile: VirtualFile = findLocalNotebookFile(basePath, path)
                                  ?: JupyterRemoteFileSystem.getInstanceOrNull()?.findFileByPath("$basePath/$path") ?: return

    invokeLater {
      VirtualFileAppearanceListener.fireVirtualFileAppearanceChanged(originFile)
    }
  }

  private fun findLocalNotebookFile(basePath: String, path: String) =
    try {
      // The `true` argument lets the lookup refresh the local file system if the file is not yet
      // known to it.
      VfsUtil.findFile(Paths.get(basePath, path), true)
    }
    catch (e: InvalidPathException) {
      null
    }
}
