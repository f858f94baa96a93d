package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.PlatformUtils

/**
 * A variant of NotebookInsertCellBelowAction that is hidden in DataSpell.
 */

class NotebookInsertCellBelowToolbarAction private constructor() : NotebookInsertCellBelowAction() {
  /**
   * Keeps the base enablement check, then hides the action entirely in DataSpell.
   */
  override fun update(event: AnActionEvent) {
    super.update(event)
    // Overrides both enabled and visible, so outside DataSpell it stays enabled even when the base
    // update disabled it.
    event.presentation.isEnabledAndVisible = !PlatformUtils.isDataSpell()
  }
}
