package com.intellij.jupyter.execution.kernel

import com.intellij.execution.ui.ConsoleView

/**
 * A kernel whose process output a console can show.
 */
interface KernelProcessAttachable {
  /**
   * The console then shows this kernel's process output.
   */
  fun attachToProcess(console: ConsoleView)
}
