/*
 * Checks whether a notebook's kernel session is being debugged and, if so, warns the user with an
 * error notification.
 */
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugNotificationGroupProvider
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

object JupyterDebugger {
  /**
   * A disposed project reports false without querying the session manager; the session is looked
   * up by a path built from the notebook file.
   */
  fun isUnderDebugger(project: Project, virtualFile: BackedNotebookVirtualFile): Boolean {
    if (project.isDisposed) {
      return false
    }

    return JupyterDebugSessionManager.getInstance(project).isSessionUnderDebug(JupyterSessionPath(virtualFile))
  }

  /**
   * Returns true whenever the session is under debug, so callers can abort. This holds even when
   * no notification group exists for the file and nothing is shown.
   */
  fun showWarningIfUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean {
    if (isUnderDebugger(project, file)) {
      val debugNotificationGroup = JupyterDebugNotificationGroupProvider.getNotificationGroup(file) ?: return true
      debugNotificationGroup.createNotification(
        JupyterBundle.message("Jupyter.debugger.other.cell.under.debugger.warning"),
        NotificationType.ERROR
      ).setDisplayId("jupyter.other.cell.under.debugger").notify(project)
      return true
    }
    return false
  }
}
