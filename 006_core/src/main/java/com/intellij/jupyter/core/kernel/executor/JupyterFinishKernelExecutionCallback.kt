package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.getSafeExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.util.Disposer

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class JupyterFinishKernelExecutionCallback(private val taskScope: CoroutineScope) : JupyterExecutionCallback {
  val result = CompletableDeferred<JupyterTaskExecutorResult?>()

  private var pendingFinishTimer: Job? = null

  init {
    // Any completion, whether success, failure, abort or timeout, disposes the callback and
    // cancels its scope, stopping a pending timer.
    result.invokeOnCompletion { Disposer.dispose(this) }
  }

  override fun dispose() {
    taskScope.cancel()
    // When dispose comes from the completion handler the result is already set; otherwise, as on
    // an external dispose, the task ends as Aborted.
    if (result.isCompleted) return
    result.complete(JupyterTaskExecutorResult.Aborted)
  }

  override fun onStatus(message: JupyterStatusMessage) {
    val kernelState = message.executionState
    when (kernelState) {
      JupyterKernelState.IDLE, JupyterKernelState.ERROR -> synchronized(this) {
        resultState = resultState.copy(kernelState = kernelState)
        onFinishStateUpdate()
      }
      JupyterKernelState.STARTING, JupyterKernelState.BUSY -> {}
    }
  }

  override fun onExecuteReply(message: JupyterMessage) {
    // A reply without a readable status counts as an error rather than leaving the result waiting.
    val executionStatus = getSafeExecutionStatus(message) ?: JupyterExecutionStatus.ERROR
    synchronized(this) {
      resultState = resultState.copy(executionStatus = executionStatus)
      onFinishStateUpdate()
    }
  }

  private var resultState: FinishState = FinishState(kernelState = null, executionStatus = null)

  /**
   * Completes only once both events give a result; otherwise starts a single timeout timer, and
   * later partial updates do not restart it.
   */
  private fun onFinishStateUpdate() {
    val taskResult = resultState.taskResult
    if (taskResult != null) {
      // Both the execution status and the kernel state are known, so the timer is no longer needed
      pendingFinishTimer?.cancel()
      result.complete(taskResult)
      return
    }

    // A timer is already waiting for the missing event, so a second one is not started.
    if (pendingFinishTimer != null) return

    // Only one of the two events has arrived so far: the kernel may already be idle while ExecuteReply is still pending,
    // and in rare cases ExecuteReply may be lost. Wait for a timeout and then complete with a failure
    pendingFinishTimer = taskScope.launch {
      delay(WAIT_FOR_EXECUTE_REPLY_TIMEOUT)

      // If the missing event still hasn't arrived, complete with a failure
      val taskResult = synchronized(this) { resultState.taskResult }
      if (taskResult == null) {
        val failError = JupyterTaskExecutorResult.Failed("Execution failed with status: ${resultState.executionStatus} and kernel state: ${resultState.kernelState}")
        result.complete(failError)
      }
    }
  }

  private data class FinishState(val kernelState: JupyterKernelState?, val executionStatus: JupyterExecutionStatus?) {
    val taskResult: JupyterTaskExecutorResult?
      get() {
        val executorResult = when (executionStatus) {
          JupyterExecutionStatus.OK -> JupyterTaskExecutorResult.FinishedSuccessfully
          JupyterExecutionStatus.ERROR -> JupyterTaskExecutorResult.Failed("Execution failed with status: $executionStatus")
          JupyterExecutionStatus.ABORTED -> JupyterTaskExecutorResult.Aborted
          null -> null // Wait for other event
        }
        val kernelResult = when (kernelState) {
          JupyterKernelState.IDLE -> JupyterTaskExecutorResult.FinishedSuccessfully
          JupyterKernelState.ERROR -> JupyterTaskExecutorResult.Failed("Kernel execution failed with status: $kernelState")
          JupyterKernelState.STARTING, JupyterKernelState.BUSY -> null // Wait for other event
          null -> null // Wait for other event
        }
        // Both sides must be known; the execution status then decides the result. For example, an
        // IDLE kernel with an ERROR reply gives Failed, and an ERROR kernel with an OK reply gives
        // FinishedSuccessfully.
        return if (executorResult == null || kernelResult == null) null else executorResult
      }
  }

  companion object {
    // How long to wait for the missing event before completing with a failure
    private const val WAIT_FOR_EXECUTE_REPLY_TIMEOUT = 3000L
  }
}
