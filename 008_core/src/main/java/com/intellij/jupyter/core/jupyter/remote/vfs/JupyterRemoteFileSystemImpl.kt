/*
 * A remote Jupyter file system that forgets cached state for a server authority when that server's
 * connection settings change. It also maps remote virtual files to their local file paths. The
 * listener is subscribed once, at construction, on the application message bus.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterRemoteServersSettingsListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch
import java.nio.file.Path

class JupyterRemoteFileSystemImpl : JupyterRemoteFileSystem() {
  private val connectionListener = object : JupyterRemoteServersSettingsListener {
    override fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?) {
      val oldAuthority = old?.authority
      val newAuthority = config?.authority
      // Only a change of authority matters: an edit that keeps the same authority, or a
      // null-to-null change, does nothing.
      if (newAuthority == oldAuthority) return

      // Forgetting suspends, so it runs in the file system's scope. When a server is newly added,
      // the old authority is null and the coroutine does nothing.
      scope.launch {
        oldAuthority?.let { forgetAuthority(it) }
      }
    }
  }

  init {
    ApplicationManager.getApplication().messageBus.connect().subscribe(
      JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC,
      connectionListener
    )
  }

  override fun getNioPath(file: VirtualFile): Path? {
    // Remote files report the path of their local copy, so NIO-based callers work on that copy;
    // every other file uses the default.
    return if (file is JupyterRemoteVirtualFile) file.localFilePath else super.getNioPath(file)
  }
}
