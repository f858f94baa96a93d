package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.editor.impl.EditorImpl
import java.time.ZonedDateTime
import javax.swing.Icon

/**
 * What a [BelowCellInlayController] shows under one cell: the cell's tags and number, and the state
 * of its last execution (count, progress, start time, icon, tooltip and duration text).
 */
internal data class BelowCellInlayControllerData(
  val editor: EditorImpl,
  val interval: NotebookCellLines.Interval,
  val isExecutable: Boolean,
  val cellTags: List<JupyterTag>?,
  val cellNum: Int,
  val isRenderedMarkdown: Boolean,
  val startTime: ZonedDateTime?,
  val executionCount: Int?,
  val progressStatus: ProgressStatus?,
  val initStatusIcon: Icon?,
  val initTooltipText: String?,
  val initExecutionDurationText: String?,
)
