// Stand-in for the host scientific plug-in's plots tool window of a project: its figures, the focused one last.
package com.intellij.python.scientific.ui

import com.intellij.openapi.project.Project
import com.intellij.python.scientific.figures.image.ImageFigure
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PyPlotToolWindow private constructor() {
  val figures: MutableList<ImageFigure> = CopyOnWriteArrayList()
  var focusedFigure: ImageFigure? = null
    private set

  fun addFigure(figure: ImageFigure) { figures.add(figure) }

  fun focusLastFigure() { focusedFigure = figures.lastOrNull() }

  /** Shows an image that came from elsewhere (another process) as a new, focused figure. */
  fun addExternalImage(image: java.awt.image.BufferedImage) {
    addFigure(ImageFigure(image))
    focusLastFigure()
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, PyPlotToolWindow>()

    fun getInstance(project: Project): PyPlotToolWindow = instances.computeIfAbsent(project) { PyPlotToolWindow() }
  }
}
