/*
 * Describes RemoteOutputsUpdaterApi to the RPC layer: it maps method names to signatures,
 * dispatches incoming calls to an implementation, and builds client stubs. getOutputsFlow is the
 * only method it knows, and any other name raises an error.
 */
package com.intellij.jupyter.core.remote

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.rpc.core.RpcFlow
import kotlinx.serialization.json.JsonElement

object RemoteOutputsUpdaterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteOutputsUpdaterApi> {

  override val apiFqn: String
    get() = "com.intellij.jupyter.core.remote.RemoteOutputsUpdaterApi"


  /**
   * The result kind serializes a flow whose items use the JsonElement serializer.
   */
  override fun getSignature(methodName: String): RpcSignature {
    when (methodName) {

      "getOutputsFlow" -> return RpcSignature(
        "getOutputsFlow",
        arrayOf(),
        RemoteKind.Data(RpcFlow.serializer(JsonElement.serializer()))
      )
    }

    error("com.intellij.jupyter.core.remote.RemoteOutputsUpdaterApi does not have method $methodName")
  }


  override suspend fun call(impl: RemoteOutputsUpdaterApi, methodName: String, args: Array<Any?>): Any? {
    when (methodName) {

      "getOutputsFlow" -> {
        return impl.getOutputsFlow()

      }
    }

    error("com.intellij.jupyter.core.remote.RemoteOutputsUpdaterApi does not have method $methodName")
  }


  /**
   * The proxy becomes the stub's invocation handler.
   */
  override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): RemoteOutputsUpdaterApi {
    return RemoteOutputsUpdaterApiClientStub(proxy)
  }

}
