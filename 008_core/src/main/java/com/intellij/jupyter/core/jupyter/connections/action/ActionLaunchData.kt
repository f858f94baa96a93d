/*
 * Bundles an action id with the event and the component it was launched against.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.Component

internal data class ActionLaunchData(
  val actionId: String,
  val actionEvent: AnActionEvent,
  val targetComponent: Component?,
)
