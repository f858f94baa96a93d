/*
 * Bundles an action id with the event and the optional component that launched it.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.Component

data class ActionLaunchData(
  val actionId: String,
  val actionEvent: AnActionEvent,
  val targetComponent: Component?
)
