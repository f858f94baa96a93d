/*
 * Builds a one-line highlight rectangle starting at the given text in the task's editor, and
 * returns null for components of other editors.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.editor.impl.EditorComponentImpl
import java.awt.Component
import java.awt.Rectangle
import training.dsl.TaskRuntimeContext

internal class ThirdCellEditorTextRectangleDetector(private val textToFind: String) : (TaskRuntimeContext, Component) -> Rectangle? {
  override fun invoke(context: TaskRuntimeContext, comp: Component): Rectangle? {
    val editor = (comp as EditorComponentImpl).editor
    if (editor != context.editor) return null
    val textIndex = context.editor.document.charsSequence.indexOf(textToFind)
    // Uses the offset one character before the text; for example, point (100, 40) in a 600-wide
    // component gives x 97, y 40 and width 480.
    val point = context.editor.offsetToXY(textIndex - 1)
    return Rectangle(point.x - 3,
                     point.y,
                     comp.size.width - point.x - 20,
                     context.editor.lineHeight)
  }
}
