/*
 * Runs JupyterAuthHandlerFinder.chooseAppropriate for a URI as a modal progress task. Results go
 * back through Refs owned by the caller: the chosen handler (null on failure), any thrown error,
 * and whether the indicator was canceled.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandlerFinder
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import java.net.URI

internal class ChooseAuthHandlerTask(
  project: Project,
  title: String,
  cancellable: Boolean,
  private val taskResult: Ref<Any?>,
  private val uri: URI,
  private val throwable: Ref<Throwable?>,
  private val isCanceled: Ref<Boolean>) : Task.Modal(project, title, cancellable) {
  override fun run(indicator: ProgressIndicator) {
    taskResult.set(
      try {
        JupyterAuthHandlerFinder.chooseAppropriate(uri)
      }
      catch (t: Throwable) {
        throwable.set(t)
        null
      }
      finally {
        // Set in finally, so the cancel state is recorded both on success and after an exception.
        isCanceled.set(indicator.isCanceled)
      }
    )
  }
}
