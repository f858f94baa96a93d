package com.intellij.jupyter.split.common

import com.intellij.platform.project.ProjectId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteJupyterPlotsApi : RemoteApi<Unit> {
  /**
   * Image travels as raw bytes and is resolved against the project by ProjectId.
   */
  suspend fun openImageInPyPlotToolwindow(projectId: ProjectId, image: ByteArray)
}
