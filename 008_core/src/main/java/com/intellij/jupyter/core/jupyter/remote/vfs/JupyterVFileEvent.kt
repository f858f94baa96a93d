/*
 * Describes changes to remote files, published on TOPIC to Listener callbacks.
 * DirectoryContentChanged carries a path, and AuthorityCreated carries a file and takes its path
 * from remotePath.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.util.messages.Topic

sealed class JupyterVFileEvent {
  abstract val path: JupyterRemotePath

  fun interface Listener {
    operator fun invoke(event: JupyterVFileEvent)
  }

  data class DirectoryContentChanged(override val path: JupyterRemotePath) : JupyterVFileEvent()
  data class AuthorityCreated(val file: JupyterRemoteVirtualFile) : JupyterVFileEvent() {
    override val path: JupyterRemotePath
      get() = file.remotePath
  }

  companion object {
    /**
     * The topic is named after this class, and one Listener receives every event subtype.
     */
    val TOPIC: Topic<Listener> = Topic.create(JupyterVFileEvent::class.java.name, Listener::class.java)
  }
}
