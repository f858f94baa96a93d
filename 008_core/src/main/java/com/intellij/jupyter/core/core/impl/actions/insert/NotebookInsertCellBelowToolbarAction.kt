/*
 * Toolbar variant of the insert-code-cell-below action that declares backend-only remote behaviour
 * and is hidden and disabled in DataSpell.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.util.PlatformUtils

class NotebookInsertCellBelowToolbarAction private constructor() : NotebookInsertCellBelowAction(),
  ActionRemoteBehaviorSpecification.BackendOnly {
  override fun update(event: AnActionEvent) {
    super.update(event)

    // This overrides what super.update set, so outside DataSpell the action is always enabled and
    // visible, even where the base check would disable it.
    event.presentation.setEnabledAndVisible(!PlatformUtils.isDataSpell())
  }

  override fun getBehavior(): ActionRemoteBehavior = ActionRemoteBehavior.BackendOnly
}
