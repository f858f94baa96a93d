/*
 * Runs a JupyterServerRunConfiguration asynchronously, and only under the default Run executor.
 * execute starts a coroutine in the project's NotebookDisposable scope and runs the state under
 * cancellable background progress. It then shows the resulting run content on the EDT. The
 * coroutine is turned into the Promise that the platform waits on for the descriptor.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.showRunContent
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.application.EDT
import com.intellij.platform.ide.progress.withBackgroundProgress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.withContext

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise

class JupyterServerRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun getRunnerId(): String = "JupyterServerRunner"

  /**
   * Any other executor, such as Debug, or any other profile is left to other runners.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    executorId == DefaultRunExecutor.EXECUTOR_ID &&
    profile is JupyterServerRunConfiguration

  /**
   * The Deferred is converted into a CompletableFuture and then into a Promise, so a failure or
   * cancellation inside the coroutine rejects the returned promise.
   */
  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
      return NotebookDisposable
        .forProject(environment.project)
        .async {
          // With cancellable = true, a user cancel aborts the coroutine before showRunContent
          // runs.
          val result = withBackgroundProgress(
            environment.project,
            JupyterBundle.message("Jupyter.managed.server.starting"),
            cancellable = true
          ) {
            state.execute(environment.executor, this@JupyterServerRunner)
          }

          // showRunContent touches the UI, so it must run on the EDT, and its descriptor becomes
          // the async result.
          withContext(Dispatchers.EDT) {
            showRunContent(result, environment)
          }

        }.asCompletableFuture().asPromise()
  }
}
