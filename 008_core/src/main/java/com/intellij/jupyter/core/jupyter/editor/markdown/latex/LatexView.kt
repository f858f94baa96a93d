/*
 * Swing view that draws a pre-rendered TeX icon in place of its element's text. The icon wrapper
 * is looked up once, at construction, from the editor's user data for that element. Its size and
 * baseline drive layout, while caret mapping treats the element as one unit with only two
 * positions, start and end.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown.latex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolder
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Shape
import javax.swing.text.Element
import javax.swing.text.Position
import javax.swing.text.View

class LatexView(element: Element, editor: Editor) : View(element) {

  /**
   * The editor must also be a UserDataHolder, otherwise this cast fails.
   */
  private val teXIconWrapper: TeXIconWrapper = TeXIconWrapper.getFromUserDataHolder(editor as UserDataHolder, element)

  override fun getAlignment(axis: Int): Float {
    // Vertical alignment follows the icon's baseline, so the formula lines up with the surrounding
    // text.
    return if (axis == Y_AXIS) teXIconWrapper.icon.baseLine else super.getAlignment(axis)
  }

  override fun getPreferredSpan(axis: Int): Float {
    val icon = teXIconWrapper.icon
    return if (axis == X_AXIS) icon.iconWidth.toFloat() else icon.iconHeight.toFloat()
  }

  override fun paint(g: Graphics, allocation: Shape) {
    // The icon paints on a copy that is disposed afterwards, so state it changes does not reach
    // the caller's Graphics.
    val graphics = g.create() as Graphics2D
    try {
      val icon = teXIconWrapper.icon
      icon.paintIcon(container as Component, graphics, allocation.bounds.x, allocation.bounds.y)
    }
    finally {
      graphics.dispose()
    }
  }

  override fun modelToView(pos: Int, a: Shape, b: Position.Bias): Shape? {
    val p0 = startOffset
    val p1 = endOffset
    // Positions inside the element map to a zero-width rectangle at the left edge, and the end
    // offset maps to the right edge; others get null.
    if (p0 <= pos && pos <= p1) {
      val r = a.bounds
      if (pos == p1) {
        r.x += r.width
      }
      r.width = 0
      return r
    }
    return null
  }

  /**
   * Assumes the allocation is a Rectangle; the bias is Forward at the start offset and Backward at
   * the end.
   */
  override fun viewToModel(x: Float, y: Float, a: Shape, biasReturn: Array<Position.Bias?>): Int {
    a as Rectangle
    // Clicks on the left half land at the start offset; anything further lands at the
    // end.
    return if (x < a.x + a.width / 2f) {
      biasReturn[0] = Position.Bias.Forward
      startOffset
    }
    else {
      biasReturn[0] = Position.Bias.Backward
      endOffset
    }
  }
}
