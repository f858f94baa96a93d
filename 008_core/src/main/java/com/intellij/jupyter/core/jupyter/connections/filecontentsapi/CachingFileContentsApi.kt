/*
 * Extends the file contents API with a cache of remote file info that can be cleared whole or per
 * path and read by path.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.notebooks.core.remote.JupyterRemotePath

interface CachingFileContentsApi : FileContentsApi {
  fun invalidateAll()
  fun invalidateForPath(path: JupyterRemotePath)
  fun getCachedPath(path: JupyterRemotePath): JupyterFileInfo?
}
