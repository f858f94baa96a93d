/*
 * Describes the remote API of RemoteOutputsUpdaterApi by method name so calls can go over RPC.
 * getSignature supplies each method's parameter and return serializers, call runs an incoming call
 * on a real implementation, and clientStub builds the caller-side object from a proxy function.
 * Both name lookups know only getOutputsFlow and requestAllOutputs and fail via error on any other
 * name.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import kotlin.coroutines.Continuation
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.rpc.core.RpcFlow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

@Suppress("UNCHECKED_CAST")
public object RemoteOutputsUpdaterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteOutputsUpdaterApi> {
  /**
   * Outputs travel as a flow of JsonElement values, while requestAllOutputs returns only a
   * serialized Unit.
   */
  override fun getSignature(methodName: String): RpcSignature =
    when (methodName) {
      "getOutputsFlow" -> RpcSignature(
        methodName = "getOutputsFlow",
        parameters = emptyArray(),
        returnValueType = RemoteKind.Data(RpcFlow.serializer(JsonElement.serializer())),
      )
      "requestAllOutputs" -> RpcSignature(
        methodName = "requestAllOutputs",
        parameters = arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer()))),
        returnValueType = RemoteKind.Data(Unit.serializer()),
      )
      else -> error("com.intellij.jupyter.core.remote.RemoteOutputsUpdaterApi does not have method $methodName")
    }

  /**
   * args must follow the signature's parameter order, so args[0] is the editorId; a value of
   * another type fails the cast.
   */
  override suspend fun call(impl: RemoteOutputsUpdaterApi, methodName: String, args: Array<Any?>): Any? =
    when (methodName) {
      "getOutputsFlow" -> impl.getOutputsFlow()
      "requestAllOutputs" -> impl.requestAllOutputs(args[0] as EditorId)
      else -> error("com.intellij.jupyter.core.remote.RemoteOutputsUpdaterApi does not have method $methodName")
    }

  override fun clientStub(proxy: (methodName: String, args: Array<Any?>, continuation: Continuation<Any?>) -> Any?): RemoteOutputsUpdaterApi =
    RemoteOutputsUpdaterApiClientStub(proxy)

  /**
   * Same qualified name that the error messages above report.
   */
  override val apiFqn: String
    get() = "com.intellij.jupyter.core.remote.RemoteOutputsUpdaterApi"
}
