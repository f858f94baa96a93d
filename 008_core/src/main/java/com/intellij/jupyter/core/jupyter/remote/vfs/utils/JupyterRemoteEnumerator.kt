/*
 * Turns a remote path into an int id by enumerating its scheme-prefixed full path in the
 * persistent VFS names table, so equal paths share one id.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords

@Service(Service.Level.APP)
internal class JupyterRemoteEnumerator {
  fun getId(pathMap: JupyterRemotePath): Int {
    val fallPath = "jupyter-remote://" + pathMap.fullPath
    return FSRecords.getInstance().connection().names().enumerate(fallPath)
  }
}
