/*
 * Turns the status and execute-reply messages of one kernel execution into a single
 * JupyterTaskExecutorResult in result. Each IDLE or ERROR status and each execute reply updates a
 * FinishState under a lock on this object. Once both halves are known, result completes with the
 * outcome derived from the reply status. While only one half has arrived, a single timer coroutine
 * in taskScope waits WAIT_FOR_EXECUTE_REPLY_TIMEOUT and completes result with Failed if the state
 * is still incomplete. Completing result disposes the callback, which cancels taskScope; disposing
 * earlier yields Aborted.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.safeExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JupyterFinishKernelExecutionCallback(
  private val taskScope: CoroutineScope,
) : JupyterExecutionCallbackAdapter() {

  /**
   * Completed at most once; later complete calls return false and change nothing, so the first
   * outcome wins.
   */
  val result = CompletableDeferred<JupyterTaskExecutorResult>()

  /**
   * Started at most once per callback, on the first update that leaves the finish state
   * incomplete, and read or written only under the lock on this.
   */
  private var pendingFinishTimer: Job? = null

  private var resultState: FinishState = FinishState(null, null)

  /**
   * Disposing on completion cancels taskScope, which also stops a still-pending finish timer.
   */
  init {
    result.invokeOnCompletion {
      Disposer.dispose(this)
    }
  }

  override fun dispose() {
    taskScope.cancel()
    // When disposal comes from completion, the existing result is kept; otherwise an outside
    // disposal ends the wait as Aborted.
    if (result.isCompleted) return
    result.complete(JupyterTaskExecutorResult.Aborted)
  }

  override fun onStatus(message: JupyterStatusMessage) {
    when (JupyterKernelState.byValue(message.executionState.value)) {
      JupyterKernelState.IDLE,
      JupyterKernelState.ERROR,
        -> synchronized(this) {
        this.resultState = resultState.copy(kernelState = JupyterKernelState.byValue(message.executionState.value))
        onFinishStateUpdate()
      }
      JupyterKernelState.STARTING,
      JupyterKernelState.BUSY,
        -> {
        // NOP
      }
    }
  }

  override fun onExecuteReply(message: JupyterMessage) {
    // A reply with no readable execution status counts as ERROR, so it still fills the reply half
    // of the finish state.
    val executionStatus = message.safeExecutionStatus ?: JupyterExecutionStatus.ERROR
    synchronized(this) {
      this.resultState = resultState.copy(executionStatus = executionStatus)
      onFinishStateUpdate()
    }
  }

  private fun onFinishStateUpdate() {
    val taskResult = resultState.getTaskResult()
    if (taskResult != null) {
      pendingFinishTimer?.cancel()
      thisLogger().debug("Finish state update received. Set finish result: $taskResult")
      result.complete(taskResult)
    }
    else if (pendingFinishTimer == null) {
      pendingFinishTimer = taskScope.launch {
        thisLogger().debug("Waiting for finish state update, execution status: ${resultState.executionStatus}, kernel state: ${resultState.kernelState}")
        delay(WAIT_FOR_EXECUTE_REPLY_TIMEOUT)

        thisLogger().debug("No finish update available. Set error finish ${resultState.executionStatus}, kernel state: ${resultState.kernelState}")
        // Rechecks under the lock because both halves may have arrived during the delay, and in
        // that case result has already been completed.
        val maybeFinishUpdate = synchronized(this@JupyterFinishKernelExecutionCallback) { resultState.getTaskResult() }
        if (maybeFinishUpdate != null) return@launch

        val error = JupyterTaskExecutorResult.Failed(
          reason = "Execution failed with status: ${resultState.executionStatus} and kernel state: ${resultState.kernelState}"
        )
        result.complete(error)
      }
    }
  }

  /**
   * Pairs the last kernel state with the last execute-reply status; either is null until its
   * message arrives.
   */
  private data class FinishState(
    val kernelState: JupyterKernelState?,
    val executionStatus: JupyterExecutionStatus?,
  ) {
    fun getTaskResult(): JupyterTaskExecutorResult? {
      val executorResult = when (executionStatus) {
        JupyterExecutionStatus.OK -> JupyterTaskExecutorResult.FinishedSuccessfully
        JupyterExecutionStatus.ERROR -> JupyterTaskExecutorResult.Failed("Execution failed with status: $executionStatus")
        JupyterExecutionStatus.ABORTED -> JupyterTaskExecutorResult.Aborted
        else -> null
      }
      val kernelResult = when (kernelState) {
        null -> null
        JupyterKernelState.IDLE -> JupyterTaskExecutorResult.FinishedSuccessfully
        JupyterKernelState.ERROR -> JupyterTaskExecutorResult.Failed("Kernel execution failed with status: $kernelState")
        JupyterKernelState.STARTING,
        JupyterKernelState.BUSY,
          -> null
      }
      // Both halves must be known, and the reply decides the outcome. For example, a reply of
      // ERROR with kernel IDLE gives Failed, while a reply of OK with kernel ERROR gives
      // FinishedSuccessfully.
      return if (executorResult != null && kernelResult != null) executorResult else null
    }
  }

  companion object {
    // How long to wait for the missing part of the finish state before failing
    private const val WAIT_FOR_EXECUTE_REPLY_TIMEOUT = 3000L
  }
}
