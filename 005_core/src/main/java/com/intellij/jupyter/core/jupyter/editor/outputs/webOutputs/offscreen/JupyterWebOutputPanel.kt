/*
 * Swing panel that hosts an offscreen JCEF view, which may be attached after the panel is created.
 * Until then, ready is false, the panel sizes itself from notInitializedSize, and viewport point
 * conversions return points unchanged. The shown flag is kept here and passed to the view both
 * when it changes and when a view is attached.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.HasViewport
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenViewComponent
import com.intellij.notebooks.visualization.outputs.NotebookLazyOutputComponent
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import javax.swing.JPanel

class JupyterWebOutputPanel(val cellOutput: NotebookOffscreenCellOutput) : JPanel(BorderLayout()), NotebookOutputInlayShowable, HasViewport, NotebookLazyOutputComponent, UiDataProvider {
  var notInitializedSize: Dimension? = null

  var viewComponent: JcefOffScreenViewComponent? = null
    set(value) {
      field = value
      invalidate()
      value?.shown = shown
    }

  override val ready: Boolean get() = viewComponent != null

  override var shown: Boolean = false
    set(value) {
      field = value
      viewComponent?.shown = value
    }

  init {
    isOpaque = false
  }

  override fun getPreferredSize(): Dimension? {
    // Fallback order: the view's size, then the placeholder size, then the default JPanel size.
    return viewComponent?.preferredSize ?: notInitializedSize ?: super.getPreferredSize()
  }

  override fun convertComponentPointToViewport(point: Point): Point {
    return viewComponent?.convertComponentPointToViewport(point) ?: point
  }

  override fun convertViewportPointToComponent(point: Point): Point {
    return viewComponent?.convertViewportPointToComponent(point) ?: point
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Explicitly sets no editor in the data context collected from this panel.
    sink.setNull(CommonDataKeys.EDITOR)
  }
}
