/*
 * Suspendable callback that shows a computed image in the plot tool window. It wraps result.image
 * in an ImageFigure, adds the figure, then focuses it.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.openapi.project.Project
import com.intellij.python.scientific.figures.image.ImageFigure
import com.intellij.python.scientific.ui.PyPlotToolWindow
import kotlinx.coroutines.CoroutineScope

import javax.swing.JComponent

internal class JupyterShowAsImageActionHandleComputedResultClosure2(
  private val result: JupyterShowAsImageAction.ComputedImageResult,
  private val project: Project,
  private val additionalPanel: JComponent?,
  private val dataType: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // additionalPanel may be null, and isImage is fixed to true on this path.
    val figureToShow = ImageFigure.createDefault(
      imageFile = result.image, project = project, additionalPanel = additionalPanel, isImage = true, dataType = dataType
    )
    val toolwindow = PyPlotToolWindow.getInstance(project)
    toolwindow.addFigure(figureToShow)
    // Runs after addFigure so that the figure just added is the one focused.
    toolwindow.focusLastFigure()
  }
}
