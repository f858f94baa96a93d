/*
 * Denies writes to remote notebook files that report themselves as not writable, and supplies the
 * read-only message shown for them.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider

internal class JupyterRemoteFileWritingAccessProvider : WritingAccessProvider() {
  override fun requestWriting(files: MutableCollection<out VirtualFile>): Collection<VirtualFile> {
    // Only remote files that are not writable are returned as denied. Any other file always
    // passes, and an empty input gives an empty result.
    return files.filterIsInstance<JupyterRemoteVirtualFile>().filterNot { it.isWritable }.toMutableList()
  }

  override fun getReadOnlyMessage(): String {
    return JupyterRemoteBundle.message("connection.notebook.disconnected.read.only")
  }
}
