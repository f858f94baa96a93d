/*
 * Sets a cell's execution status on the EDT, as a coroutine body.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.application.EDT

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RemoteOutputsUpdaterFrontServiceUpdateStatusClosure2(
  private val editorCell: EditorCell,
  private val status: EditorCell.ExecutionStatus,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The caller suspends until the status is set, and the set runs on the UI thread whatever
    // dispatcher invoked this.
    withContext(Dispatchers.EDT) {
      editorCell.executionStatus.set(status)
    }
  }
}
