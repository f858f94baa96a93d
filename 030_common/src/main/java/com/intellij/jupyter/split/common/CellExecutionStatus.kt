/*
 * Holds one cell's execution state as a serializable value: which editor and cell, the document
 * version, the progress, the start and end times and the execution count.
 */
package com.intellij.jupyter.split.common

import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Being a data class, equality, hashing and copy() use all seven fields, so two statuses that
 * differ only in documentVersion are not equal.
 */
@ApiStatus.Internal
/**
 *  Model for transferring information about the status of a cell
 */
@Serializable
data class CellExecutionStatus(
  val editorId: EditorId,
  val cellIndex: Int,
  val documentVersion: Int,
  val progressStatus: ProgressStatus?,
  val executionStartTime: Long?,
  val executionEndTime: Long?,
  val executionCount: Int?
)
