/*
 * Decodes image bytes from a remote caller and adds the picture to the project's plot tool window.
 */
package com.intellij.jupyter.split.backend.py.plots

import com.intellij.jupyter.split.common.RemoteJupyterPlotsApi
import com.intellij.openapi.application.EDT
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import com.intellij.python.scientific.ui.PyPlotToolWindow

import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteJupyterPlotsImpl : RemoteJupyterPlotsApi {
  override suspend fun openImageInPyPlotToolwindow(projectId: ProjectId, image: ByteArray) {
    val project = projectId.findProject()
    // Decoding runs on the IO dispatcher, off the UI thread. ImageIO.read returns null when no
    // registered reader recognises the bytes.
    val img = withContext(Dispatchers.IO) {
      ImageIO.read(ByteArrayInputStream(image))
    }
    // The tool window is changed only on the EDT, after decoding has finished.
    withContext(Dispatchers.EDT) {
      PyPlotToolWindow.getInstance(project).addExternalImage(img!!)
    }
  }
}
