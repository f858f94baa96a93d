/*
 * A Swing text view that shows one element as a rendered TeX icon taken from the editor. It sizes,
 * aligns and paints itself from that icon. For caret mapping it treats the element's whole offset
 * range as one step, with only the start and end as positions.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown.latex

import com.intellij.openapi.editor.Editor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Shape
import javax.swing.text.Element
import javax.swing.text.Position
import javax.swing.text.View
import java.awt.Rectangle

class LatexView(
  element: Element,
  editor: Editor,
) : View(element) {

  private val teXIconWrapper: TeXIconWrapper = TeXIconWrapper.getFromUserDataHolder(editor, element)

  override fun getAlignment(axis: Int): Float {
    // Vertical alignment comes from the icon's baseline so the formula lines up with the text
    // around it.
    return if (axis == Y_AXIS) teXIconWrapper.icon.baseLine else super.getAlignment(axis)
  }

  override fun getPreferredSpan(axis: Int): Float {
    with(teXIconWrapper.icon) {
      return (if (axis == X_AXIS) iconWidth else iconHeight).toFloat()
    }
  }

  override fun paint(g: Graphics, allocation: Shape) {
    // Paints on a copy of the graphics context, disposed in finally, so the caller's context is
    // left unchanged.
    val g2d = g.create() as Graphics2D
    try {
      with(teXIconWrapper.icon) {
        paintIcon(container, g2d, allocation.bounds.x, allocation.bounds.y)
      }
    } finally {
      g2d.dispose()
    }
  }

  override fun modelToView(pos: Int, a: Shape, b: Position.Bias): Shape? {
    return if (pos in startOffset..endOffset) {
      a.bounds.apply {
        // Only the two edges act as caret spots: endOffset maps to the right edge and any other
        // in-range offset to the left; e.g. bounds x=10, width=30 give x=40 at endOffset and x=10
        // otherwise.
        if (pos == endOffset) x += width
        width = 0
      }
    } else {
      null
    }
  }

  override fun viewToModel(x: Float, y: Float, a: Shape, biasReturn: Array<Position.Bias>): Int {
    val alloc = a as Rectangle
    // Any x left of the middle maps to startOffset with forward bias. Anything further right maps
    // to endOffset.
    return if (x < alloc.x + alloc.width / 2f) {
      biasReturn[0] = Position.Bias.Forward
      startOffset
    } else {
      biasReturn[0] = Position.Bias.Backward
      endOffset
    }
  }
}
