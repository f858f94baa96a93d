/*
 * Matches a menu item whose text starts with the given split item text after dropMnemonic removes
 * its mnemonic marker.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.actionSystem.impl.ActionMenuItem
import java.awt.Component
import training.dsl.TaskRuntimeContext
import training.dsl.dropMnemonic

internal class ThirdCellMenuItemTextDetector(private val splitItemText: String) : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, it: Component): Boolean =
    (it as ActionMenuItem).text.startsWith(dropMnemonic(splitItemText))
}
