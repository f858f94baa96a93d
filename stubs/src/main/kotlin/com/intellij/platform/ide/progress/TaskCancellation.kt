// Stand-in for the host's cancellability of a background task.
package com.intellij.platform.ide.progress

class TaskCancellation private constructor(val isCancellable: Boolean) {
  companion object {
    @JvmStatic fun cancellable(): TaskCancellation = TaskCancellation(true)
    @JvmStatic fun nonCancellable(): TaskCancellation = TaskCancellation(false)
  }
}
