/*
 * Moves the caret when a component inside an editor is clicked, using the enclosing editor
 * component to map a screen point to a visual line.
 */
package com.intellij.jupyter.core.editor

import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ComponentUtil
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class MoveCaretClickHandler : MouseAdapter() {
  override fun mouseClicked(e: MouseEvent) {
    // Walks up from the clicked component; clicks outside any editor component are ignored.
    val editorComponent = ComponentUtil.findParentByCondition(e.component) {
      it is EditorComponentImpl
    } as? EditorComponentImpl ?: return
    val editor = editorComponent.editor

    // Converts the clicked component's top-left corner, not the mouse point, so the caret goes to
    // column 0 of the line where that component starts.
    val clickingExactPosition = SwingUtilities.convertPoint(e.component, 0, 0, editorComponent)
    val clickingPosition = editor.xyToVisualPosition(clickingExactPosition)
    val visualPosition = VisualPosition(clickingPosition.line, 0)
    editor.caretModel.moveToVisualPosition(visualPosition)
  }
}
