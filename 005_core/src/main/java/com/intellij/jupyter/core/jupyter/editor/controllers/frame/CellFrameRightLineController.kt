/*
 * Draws a vertical overlay line in the editor layer along the right edge of one cell's frame, in
 * the frame's color, and keeps it current. In the init block, a binding on the frame state draws
 * the line when the frame is visible and removes it otherwise, while bounds-change events are
 * debounced and trigger a redraw on the EDT. The drawn line and color are cached so that an
 * unchanged redraw does nothing, and a changed one removes the old line before adding the new one.
 * Disposing the controller cancels its coroutine scope and removes the line.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.frame

import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.visualization.NotebookVisualizationCoroutine
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorLayerController
import com.intellij.notebooks.visualization.inlay.JupyterBoundsChangeHandler
import com.intellij.notebooks.visualization.ui.providers.frame.CellFrameState
import com.intellij.notebooks.visualization.ui.providers.frame.EditorCellFrameManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.asDisposable
import com.intellij.util.cancelOnDispose
import java.awt.Color
import java.awt.geom.Line2D
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CellFrameRightLineController(val editorCell: EditorCell) : SelfManagedCellController {
  private val editor = editorCell.editor
  private val frameManager: EditorCellFrameManager? = editorCell.cellFrameManager
  /**
   * The line currently added to the layer and its color, or null when nothing is drawn;
   * removeRightBorder relies on it to find what to remove.
   */
  private var rightBorderLineAndColor: Pair<Line2D, Color>? = null
  /**
   * Child scope named after the cell interval, cancelled together with this controller through the
   * Disposer registration below.
   */
  private val scope: CoroutineScope = NotebookVisualizationCoroutine.Utils.scope.childScope("Right frame manager for ${editorCell.interval}")

  /**
   * Read fresh on every access; null when the cell has no frame manager.
   */
  private val frameState: CellFrameState? get() = frameManager?.state?.get()


  init {
    Disposer.register(this, scope.asDisposable())

    // Runs on each state change: a visible frame draws the line, a hidden one removes it.
    frameManager?.state?.bind(this) {
      if (it.isVisible) drawRightBorder() else removeRightBorder()
    }

    // Redraw the border on the EDT once bounds changes settle down
    scope.launch {
      // A burst of bounds events less than 100 ms apart results in a single redraw after the last
      // event.
      JupyterBoundsChangeHandler.get(editor).eventFlow
        .debounce(100.milliseconds)
        .collect {
          // The redraw changes the editor layer, so it is switched onto the EDT.
          withContext(Dispatchers.EDT) {
            drawRightBorder()
          }
        }
    }.cancelOnDispose(this)
  }

  override fun dispose() {
    removeRightBorder()
  }

  private fun drawRightBorder() {
    val cellFrameState = frameState ?: return
    if (!cellFrameState.isVisible) return
    val color = cellFrameState.color
    val rightLine = frameManager?.orCalculateLineFrameVerticalLine ?: return
    // The same line and color are already drawn, so nothing changes.
    if (rightBorderLineAndColor?.first == rightLine && rightBorderLineAndColor?.second == color) return
    // Removing first keeps at most one right line in the layer.
    removeRightBorder()
    // With no layer controller, the old line is gone and the cache stays null.
    val layerController = EditorLayerController.getLayerController(editor) ?: return
    layerController.addOverlayLine(rightLine, color)
    // Cached only after the line is actually added.
    rightBorderLineAndColor = Pair(rightLine, color)
  }

  private fun removeRightBorder() {
    val borderLine = rightBorderLineAndColor ?: return
    // If the layer controller is missing, the cache is kept, so a later call can still remove the
    // line.
    val layerController = EditorLayerController.getLayerController(editor) ?: return
    layerController.removeOverlayLine(borderLine.first)
    rightBorderLineAndColor = null
  }
}
