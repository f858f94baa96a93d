/*
 * RPC contract with one call that returns a remote flow of JSON elements.
 */
package com.intellij.jupyter.core.remote

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow
import kotlinx.serialization.json.JsonElement

@Rpc
interface RemoteOutputsUpdaterApi : RemoteApi<Unit> {
  suspend fun getOutputsFlow(): RpcFlow<JsonElement>
}
