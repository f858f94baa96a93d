package com.intellij.jupyter.execution.kernel

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener

/**
 * The process handler of a kernel's OS process; when the process ends, the kernel's listeners
 * are told through [kernelHandler].
 */
class KernelOsProcessHandler(
  process: Process,
  commandLine: String,
  private val kernelHandler: AbstractKernelRunnableHandler<*>,
) : KillableProcessHandler(process, commandLine) {
  init {
    addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        // This runs however the process ends, whether stopped, killed or crashed.
        kernelHandler.kernelTerminated()
      }
    })
  }
}
