// Stand-in for the host's view that shows a cell's execution count, status and times.
package com.intellij.notebooks.visualization.ui

import java.time.ZonedDateTime

interface CellExecutionStatusView {
  fun updateExecutionStatus(executionCount: Int?, progressStatus: ProgressStatus?, startTime: ZonedDateTime?, endTime: ZonedDateTime?)
}
