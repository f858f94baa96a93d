/*
 * Suspendable callback that adds an already built error figure to the plot tool window and focuses
 * it, in the same add-then-focus order used for computed images.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.openapi.project.Project
import com.intellij.python.scientific.figures.image.ImageFigure
import com.intellij.python.scientific.ui.PyPlotToolWindow
import kotlinx.coroutines.CoroutineScope

internal class JupyterShowAsImageActionShowErrorClosure(
  private val project: Project,
  private val errorFigure: ImageFigure,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val toolWindow = PyPlotToolWindow.getInstance(project)
    toolWindow.addFigure(errorFigure)
    // Must follow addFigure so the error figure is the last one.
    toolWindow.focusLastFigure()
  }
}
