/*
 * Colors Swing component trees with an editor's diff highlight color. A two-side or three-side
 * position, or a TextDiffType given directly, is mapped to a color through TextDiffType.getColor.
 * That color is then pushed down the hierarchy as the background, and embedded editor components
 * also get it as their editor background. The two traversals differ: one stops at CellRendererPane
 * children, and the other descends into every child.
 */
package com.intellij.jupyter.diff.outputs

import com.intellij.diff.util.Side
import com.intellij.diff.util.TextDiffType
import com.intellij.diff.util.ThreeSide
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorComponentImpl
import java.awt.Color
import javax.swing.CellRendererPane
import javax.swing.JComponent

internal object DiffPainter {
  fun paintDiffComponentTwoSide(
    component: JComponent,
    editor: Editor,
    side: Side,
  ) {
    val diffColor = getDiffColor(editor, side)
    doPaintDiffComponent(component, diffColor)
  }

  fun paintDiffComponentThreeSide(
    component: JComponent,
    editor: Editor,
    side: ThreeSide,
  ) {
    val diffColor = getDiffColor(editor, side)
    doPaintDiffComponent(component, diffColor)
  }

  private fun doPaintDiffComponent(
    component: JComponent,
    diffColor: Color,
  ) {
    component.background = diffColor
    // Only the top component is made opaque; Swing fills the background only for opaque
    // components. Descendants get the color but keep their own opacity.
    component.isOpaque = true
    for (it in component.components) {
      // Each child must be a JComponent because of this cast.
      traverseAndPaint(it as JComponent, diffColor)
    }
  }

  fun paintAllComponents(components: List<JComponent>, editor: Editor, type: TextDiffType) {
    val color = getDiffColor(editor, type)
    components.forEach {
      it.background = color
      it.isOpaque = true
      paintComponentTree(it, color)
    }
  }

  private fun paintComponentTree(component: JComponent, color: Color) {
    component.components.forEach {
      it.background = color
      if (it is EditorComponentImpl) {
        // The inner editor's own background color is set in addition to the component background.
        it.editor.backgroundColor = color
      }
      paintComponentTree(it as JComponent, color)
    }
  }

  private fun traverseAndPaint(component: JComponent, color: Color) {
    component.background = color
    if (component is EditorComponentImpl) {
      component.editor.backgroundColor = color
    }
    component.components.forEach { subcomponent ->
      if (subcomponent !is CellRendererPane) {
        traverseAndPaint(subcomponent as JComponent, color)
      }
    }
  }

  private fun getDiffColor(editor: Editor, type: TextDiffType): Color = type.getColor(editor)

  /**
   * For example, Side.LEFT in a two-side diff takes the DELETED color.
   */
  private fun getDiffColor(editor: Editor, side: Side): Color {
    val type = when (side) {
      Side.LEFT -> TextDiffType.DELETED
      Side.RIGHT -> TextDiffType.INSERTED
    }
    return type.getColor(editor)
  }

  /**
   * The base (middle) side uses the MODIFIED color, while the outer sides match the two-side
   * mapping.
   */
  private fun getDiffColor(editor: Editor, side: ThreeSide): Color {
    val type = when (side) {
      ThreeSide.LEFT -> TextDiffType.DELETED
      ThreeSide.BASE -> TextDiffType.MODIFIED
      ThreeSide.RIGHT -> TextDiffType.INSERTED
    }
    return type.getColor(editor)
  }
}
