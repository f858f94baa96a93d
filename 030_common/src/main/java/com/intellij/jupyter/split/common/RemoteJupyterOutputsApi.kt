/*
 * RPC contract exposing cell outputs and cell execution statuses as separate streams, plus a
 * request for all outputs of one editor.
 */
package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow

@Rpc
interface RemoteJupyterOutputsApi : RemoteApi<Unit> {
  suspend fun requestAllOutputs(editorId: EditorId)
  suspend fun getResultUpdateFlow(): RpcFlow<CellOutputsData>
  suspend fun getStatusUpdateFlow(): RpcFlow<CellExecutionStatus>
}
