package com.intellij.jupyter.core.jupyter.utils

import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterExecutionProjectClosingListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.runBlocking

object JupyterSuspendDisposer {

  /**
   * Runs the suspending [disposable] and blocks until it completes: under a modal progress titled [title]
   * when called on the EDT, otherwise with [runBlocking].
   */
  fun disposeSuspend(project: Project, @NlsContexts.ModalProgressTitle title: String, disposable: suspend () -> Unit) {
    // In unit-test mode the disposable runs directly with runBlocking, skipping the thread
    // assertion and the modal progress.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      runBlocking { disposable() }
      return
    }
    // While the project is closing, disposal may come from the EDT, so the background-thread
    // assertion is enforced only otherwise.
    if (!JupyterExecutionProjectClosingListener.isProjectClosing(project)) {
      ThreadingAssertions.assertBackgroundThread()
    }
    // On the EDT a modal progress keeps the UI responsive while blocking; plain runBlocking would
    // freeze it.
    if (ApplicationManager.getApplication().isDispatchThread) {
      runWithModalProgressBlocking(project, title) { disposable() }
    }
    else {
      runBlocking { disposable() }
    }
  }
}
