// Stand-in for the host's layer over a notebook editor's content, where lines such as cell frames are drawn.
package com.intellij.notebooks.visualization.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.geom.Line2D

class EditorLayerController private constructor(val editor: Editor) {
  /** The lines drawn over the editor, with their colors, in the order they were added. */
  val overlayLines: MutableList<Pair<Line2D, Color>> = java.util.concurrent.CopyOnWriteArrayList()

  fun addOverlayLine(line: Line2D, color: Color) {
    overlayLines.add(line to color)
    editor.contentComponent.repaint()
  }

  fun removeOverlayLine(line: Line2D) {
    overlayLines.removeIf { it.first == line }
    editor.contentComponent.repaint()
  }

  companion object {
    private val KEY = Key.create<EditorLayerController>("EditorLayerController")

    /** The editor's layer, made on first use. */
    fun getLayerController(editor: Editor): EditorLayerController? =
      editor.getUserData(KEY) ?: EditorLayerController(editor).also { editor.putUserData(KEY, it) }
  }
}
