/*
 * Controls closing of the tool window tab that shows a Jupyter server process. A finished or
 * ending process lets the tab close at once. Otherwise the user is asked and the close waits for
 * the process. Cancelling that wait kills the process.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.ui.BaseContentCloseListener
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import org.jetbrains.annotations.Nls

internal class JupyterServerContentCloseListener(content: Content,
                                                 private val project: Project,
                                                 @Nls private val sessionName: String,
                                                 private val handler: KillableProcessHandler)
  : BaseContentCloseListener(content, project) {
  /**
   * No-op, so closing the tab disposes nothing itself.
   */
  override fun disposeContent(content: Content) = Unit

  override fun closeQuery(content: Content, projectClosing: Boolean): Boolean {
    // Already stopping or stopped: close without asking.
    return if (handler.isProcessTerminating || handler.isProcessTerminated) {
      true
    }
    else {
      askUserAndWait(handler, sessionName, object : WaitForProcessTask(handler, sessionName, projectClosing, project) {
        // If the wait is cancelled, the process is force-killed rather than left running.
        override fun onCancel() {
          handler.killProcess()
        }
      })
    }
  }
}
