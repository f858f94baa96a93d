/*
 * Runs a suspending cleanup block to completion while blocking the caller, and picks how to block
 * from test mode and the current thread. It also reads a project user data key that marks a
 * project as closing.
 */
package com.intellij.jupyter.core.jupyter.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

import kotlinx.coroutines.runBlocking

object JupyterSuspendDisposer {

  fun disposeSuspend(
    project: Project,
    @NlsContexts.ModalProgressTitle title: String,
    disposable: suspend () -> Unit,
  ) {
    // In unit test mode the block runs under plain runBlocking, with no modal progress.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      runBlocking {
        disposable()
      }
      return
    }
    val isEdt = ApplicationManager.getApplication().isDispatchThread
    // On the dispatch thread the block runs under a modal progress with the given title; on other
    // threads it runs under runBlockingMaybeCancellable.
    if (isEdt) {
      runWithModalProgressBlocking(
        project,
        title
      ) {
        disposable()
      }
    }
    else {
      runBlockingMaybeCancellable {
        disposable()
      }
    }
  }

  val JUPYTER_PROJECT_CLOSING_KEY: Key<Unit> = Key.create("JupyterProjectClosingListener")

  fun Project.isProjectClosing(): Boolean {
    // Only the presence of the key matters, since its value type is Unit.
    return getUserData(JUPYTER_PROJECT_CLOSING_KEY) != null
  }
}
