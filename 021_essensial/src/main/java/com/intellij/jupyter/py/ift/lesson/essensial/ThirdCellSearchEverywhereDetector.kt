/*
 * Matches an extendable text field only when it sits inside a Search Everywhere popup, found by
 * walking up its parents for a SearchEverywhereUI.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereUI
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.util.ui.UIUtil
import java.awt.Component
import training.dsl.TaskRuntimeContext

internal class ThirdCellSearchEverywhereDetector : (TaskRuntimeContext, Component) -> Boolean {
  override fun invoke(context: TaskRuntimeContext, c: Component): Boolean = (c as ExtendableTextField)
    .let { UIUtil.getParentOfType(SearchEverywhereUI::class.java, it) != null }
}
