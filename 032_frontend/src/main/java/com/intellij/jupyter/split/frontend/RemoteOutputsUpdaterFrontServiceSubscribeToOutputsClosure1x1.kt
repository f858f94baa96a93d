package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CoroutineScope

/**
 * Handles an update of a single cell: applies its tags, then subscribes to its results and status.
 */
internal class RemoteOutputsUpdaterFrontServiceSubscribeToOutputsClosure1x1(
  private val service: RemoteOutputsUpdaterFrontService,
  private val editor: Editor,
) : suspend CoroutineScope.(CellOutputsData) -> Unit {

  /**
   * The order matters only in that tags are applied first; the two subscriptions each launch their
   * own coroutine and return at once, so they run concurrently.
   */
  override suspend fun invoke(scope: CoroutineScope, outputUpdate: CellOutputsData) {
    service.updateTags(editor, outputUpdate.cellIndex, outputUpdate.tags)
    service.subscribeToResults(editor, outputUpdate.cellIndex, outputUpdate)
    service.subscribeToStatus(editor, outputUpdate.cellIndex, outputUpdate)
  }
}
