/*
 * Renames a remote Jupyter path to a new name in the same parent directory, and serves as the
 * suspend callback that receives the new name. A failed rename becomes a user notification instead
 * of an exception.
 */
package com.intellij.jupyter.core.jupyter.remote.refactoring

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

private class JupyterRemoteFileRenameCallback(private val remotePath: JupyterRemotePath, private val project: Project) :
    suspend (String) -> Unit {
  override suspend fun invoke(newName: String) {
    // A path without a parent, or a name that cannot be resolved against it, makes the call return
    // silently without renaming anything.
    val parent = remotePath.parent ?: return
    val newChild = parent.resolve(newName) ?: return
    try {
      remotePath.fileContentsApi?.rename(remotePath, newChild)
    }
    catch (e: Throwable) {
      JupyterNotification.notifyRfsError(project, e.toPresentableText(), false, e)
    }
  }
}
