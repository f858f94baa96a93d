// Stand-in for the host's panel under a notebook cell: its tags, execution count, status icon and run time.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.JBColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.awt.FlowLayout
import java.time.ZonedDateTime
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class NotebookBelowCellDelimiterPanel(
  val editor: EditorImpl,
  val tags: List<String>,
  val cellIndex: Int,
  val isRenderedMarkdown: Boolean,
  executionCount: Int?,
  statusIcon: Icon?,
  tooltipText: String?,
  executionDurationText: String?,
  private val scope: CoroutineScope,
) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  private val statusLabel = JLabel()
  private val durationLabel = JLabel()
  private var elapsedTimeJob: Job? = null

  init {
    isOpaque = false
    add(statusLabel)
    add(durationLabel)
    tags.forEach { add(JLabel(it)) }
    updateExecutionStatus(tooltipText, executionCount, statusIcon, executionDurationText)
  }

  fun updateExecutionStatus(tooltipText: String?, executionCount: Int?, statusIcon: Icon?, executionDurationText: String?) {
    statusLabel.icon = statusIcon
    statusLabel.text = executionCount?.let { "[$it]" } ?: ""
    statusLabel.toolTipText = tooltipText
    durationLabel.text = executionDurationText ?: ""
  }

  /** Shows the time since [startTime] once a second until [stopElapsedTimeUpdate]. */
  fun startElapsedTimeUpdate(startTime: ZonedDateTime, diffFormatter: (ZonedDateTime, ZonedDateTime) -> String) {
    stopElapsedTimeUpdate()
    elapsedTimeJob = scope.launch {
      while (isActive) {
        val text = diffFormatter(startTime, ZonedDateTime.now())
        SwingUtilities.invokeLater { durationLabel.text = text }
        delay(1000)
      }
    }
  }

  fun stopElapsedTimeUpdate() {
    elapsedTimeJob?.cancel()
    elapsedTimeJob = null
  }

  fun setFrameVisible(isVisible: Boolean, color: JBColor) {
    border = if (isVisible) BorderFactory.createLineBorder(color) else null
    repaint()
  }
}
