/*
 * Applies one cell's output update from the backend. The cell's tags are synced through the
 * service, its outputs are replaced, and then its viewport-dependent state is refreshed.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.Editor

import kotlinx.coroutines.CoroutineScope

internal class RemoteOutputsUpdaterFrontServiceUpdateResultClosure2x1(
  private val service: RemoteOutputsUpdaterFrontService,
  private val editor: Editor,
  private val outputData: CellOutputsData,
  private val editorCell: EditorCell,
  private val outputs: List<NotebookOutputDataKey>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    service.updateTags(editor, outputData.cellIndex, outputData.tags)
    editorCell.updateOutputs(outputs)
    // Runs after updateOutputs, so the refresh works on the new outputs.
    editorCell.onViewportChange()
  }
}
