// Stand-in for the host's execution events of a notebook cell, each with the cell's progress.
package com.intellij.notebooks.visualization.execution

import com.intellij.notebooks.visualization.ui.ProgressStatus
import java.time.ZonedDateTime

sealed class ExecutionEvent(val status: ProgressStatus?) {
  class ExecutionSubmitted(status: ProgressStatus?) : ExecutionEvent(status)
  class ExecutionStarted(status: ProgressStatus?, val startTime: ZonedDateTime) : ExecutionEvent(status)
  class ExecutionStopped(status: ProgressStatus?, val endTime: ZonedDateTime, val executionCount: Int?) : ExecutionEvent(status)
  class ExecutionReset(status: ProgressStatus?) : ExecutionEvent(status)
}
