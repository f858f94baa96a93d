/*
 * Reports whether a notebook's kernel session is being debugged and, if so, warns the user.
 * isUnderDebugger asks the project's debug session manager using the file's session path.
 * showWarningIfUnderDebugger adds an error notification on top of that check, so callers can abort
 * when it returns true.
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

  fun isUnderDebugger(project: Project, virtualFile: BackedNotebookVirtualFile): Boolean {
    // A disposed project cannot provide its services, so it is treated as not being debugged.
    if(project.isDisposed){
      return false
    }
    return JupyterDebugSessionManager.getInstance(project)
      .isSessionUnderDebug(JupyterSessionPath(virtualFile))
  }

  /**
   * Shows an error notification about debugger limitation.
   * @return true If file is under the debugger.
   */
  fun showWarningIfUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean {
    if (isUnderDebugger(project, file)) {
      // If no notification group exists for this file, nothing is shown, but true is still
      // returned.
      JupyterDebugNotificationGroupProvider.getNotificationGroup(file)
        ?.createNotification(
          JupyterBundle.message("Jupyter.debugger.other.cell.under.debugger.warning"),
          NotificationType.ERROR,
        )
        ?.notify(project)
      return true
    }
    return false
  }
}
