/*
 * Accepts any image panel it is given: once the cast succeeds, the result is always true.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImagePanel
import java.awt.Component
import training.dsl.TaskRuntimeContext

internal class SecondCellImagePanelDetector: (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, c: Component): Boolean = (c as ImagePanel).let {
    true
  }
}
