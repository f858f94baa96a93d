/*
 * RPC contract for sending image bytes to a plot tool window, plus an extension that first encodes
 * a BufferedImage as PNG.
 */
package com.intellij.jupyter.split.common

import com.intellij.platform.project.ProjectId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Rpc
interface RemoteJupyterPlotsApi : RemoteApi<Unit> {
  suspend fun openImageInPyPlotToolwindow(projectId: ProjectId, image: ByteArray)
}

suspend fun RemoteJupyterPlotsApi.openImageInPyPlotToolwindow(projectId: ProjectId, image: BufferedImage) {
  val byteArrayOutputStream = ByteArrayOutputStream()
  // ImageIO encoding blocks, so it runs on the IO dispatcher, and the bytes are read only after
  // withContext returns.
  withContext(Dispatchers.IO) {
    ImageIO.write(image, "png", byteArrayOutputStream)
  }
  val bytes = byteArrayOutputStream.toByteArray()
  openImageInPyPlotToolwindow(projectId, bytes)
}
