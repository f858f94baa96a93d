package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.split.common.CellExecutionStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the backend's cell execution statuses and hands each one to the service.
 */
internal class RemoteOutputsUpdaterFrontServiceInstallIfNeededClosure2x1(
  private val service: RemoteOutputsUpdaterFrontService,
) : FlowCollector<CellExecutionStatus> {
  override suspend fun emit(value: CellExecutionStatus) {
    // Statuses reach the service one by one, in the order they were emitted.
    service.updateStatus(value)
  }
}
