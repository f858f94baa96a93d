/*
 * Matches a text panel whose displayed text equals the installing message given at construction,
 * so a task can wait for that message.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.wm.impl.status.TextPanel
import java.awt.Component
import training.dsl.TaskRuntimeContext

internal class InstallPackageProgressLabelDetector(private val installingMessage: String) : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, c: Component): Boolean = (c as TextPanel).text == installingMessage
}
