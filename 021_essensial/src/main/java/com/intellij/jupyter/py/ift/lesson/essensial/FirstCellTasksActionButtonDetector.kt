/*
 * Matches an action button by checking that the button's action equals the action passed in at
 * construction; the component given must be an ActionButton.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.Component
import training.dsl.TaskRuntimeContext

internal class FirstCellTasksActionButtonDetector(private val needToFindButton: AnAction) : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, c: Component): Boolean = (c as ActionButton).action == needToFindButton
}
