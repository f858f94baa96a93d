package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.split.common.CellOutputsData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the backend's output updates and hands each one to the service, which applies it to its
 * cell or postpones it until the document catches up.
 */
internal class RemoteOutputsUpdaterFrontServiceInstallIfNeededClosure1x1(
  private val service: RemoteOutputsUpdaterFrontService,
) : FlowCollector<CellOutputsData> {
  override suspend fun emit(value: CellOutputsData) {
    // Updates reach the service one at a time, in the order the flow emits them.
    service.updateResult(value)
  }
}
