/*
 * Detects the inline progress panel by the runtime class name of a non-opaque panel, matching any
 * name that contains InlineProgressPanel.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.ui.components.panels.NonOpaquePanel
import java.awt.Component
import training.dsl.TaskRuntimeContext

internal class WaitUntilInstallProgressPanelDetector : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, c: Component): Boolean =
    (c as NonOpaquePanel).javaClass.name.contains("InlineProgressPanel")
}
