/*
 * Wraps an auto-import quick fix as a hint action with TOP priority, so it ranks above actions of
 * lower priority.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.intention.PriorityAction
import com.jetbrains.python.codeInsight.imports.AutoImportHintAction
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix

internal class TopPriorityAutoImportHintAction(delegate: AutoImportQuickFix) : AutoImportHintAction(delegate) {
  override fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.TOP
}
