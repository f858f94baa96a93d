/*
 * Declares an RPC service typed on Unit. Each of its five suspend methods takes no arguments and
 * returns a flow of one kind of cell execution event for a remote side to collect.
 */
package com.intellij.jupyter.core.remote

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow

import kotlin.Unit

@Rpc
interface RemoteCellExecutionUpdaterApi : RemoteApi<Unit> {
  suspend fun getCellExecutedFlow(): RpcFlow<CellExecutedInfo>
  suspend fun getExecutionSubmittedFlow(): RpcFlow<CellExecutionSubmittedInfo>
  suspend fun getExecutionStartedFlow(): RpcFlow<CellExecutionStartedInfo>
  suspend fun getExecutionStoppedFlow(): RpcFlow<CellExecutionStoppedInfo>
  suspend fun getExecutionStatusResetFlow(): RpcFlow<CellExecutionStatusResetInfo>
}
