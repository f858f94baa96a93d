/*
 * Replays a batch of postponed execution statuses through the service, with one updateStatus call
 * per entry in list order.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.split.common.CellExecutionStatus
import com.intellij.openapi.editor.Editor

import kotlinx.coroutines.CoroutineScope

internal class RemoteOutputsUpdaterFrontServiceUpdatePostponedStatusesClosure2(
  private val suitableOutputsData: List<Pair<Editor, CellExecutionStatus>>,
  private val service: RemoteOutputsUpdaterFrontService,
  private val editor: Editor,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Only the status half of each pair is read, and every status goes to the editor given to the
    // constructor.
    suitableOutputsData.forEach { (_, status) ->
      service.updateStatus(editor, status)
    }
  }
}
