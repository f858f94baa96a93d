/*
 * Supplies the highlight rectangle held in a shared reference, but only for the component of the
 * task's own editor; components of other editors yield null.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.editor.impl.EditorComponentImpl
import java.awt.Component
import java.awt.Rectangle
import kotlin.jvm.internal.Ref
import training.dsl.TaskRuntimeContext

internal class SecondCellEditorRectangleDetector(private val rectangleRef: Ref.ObjectRef<Rectangle?>) : (TaskRuntimeContext, Component) -> Rectangle? {
  override fun invoke(context: TaskRuntimeContext, c: Component): Rectangle? =
    if ((c as EditorComponentImpl).editor == context.editor)
      /**
       * The reference must be filled before this detector runs, otherwise it throws.
       */
      rectangleRef.element ?: throw UninitializedPropertyAccessException("lateinit property rectangle has not been initialized")
    else null
}
