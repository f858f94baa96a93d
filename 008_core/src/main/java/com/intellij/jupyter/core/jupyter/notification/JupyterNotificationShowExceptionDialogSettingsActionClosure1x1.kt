/*
 * Bridges a Swing button press to an IntelliJ AnAction. It builds a data context holding only the
 * captured project, wraps it in an AnActionEvent with place "Notification" and no UI kind, and
 * calls the action directly.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class JupyterNotificationShowExceptionDialogSettingsActionClosure1x1(private val project: Project?, private val jupyterSettingsAction: AnAction, name: String): AbstractAction(name) {
  override fun actionPerformed(e: ActionEvent) {
    val dataContext = SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project)
      .build()

    val jupyterSettingsActionEvent =
      AnActionEvent.createEvent(jupyterSettingsAction, dataContext, null, "Notification", ActionUiKind.NONE, null)

    // Called directly rather than through the action manager, so the action's update() is not run
    // first.
    jupyterSettingsAction.actionPerformed(jupyterSettingsActionEvent)
  }
}
