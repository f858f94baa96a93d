/*
 * Describes RemoteMetadataUpdaterApi to the RPC layer. clientStub wraps an outgoing proxy in the
 * client stub, call dispatches an incoming method name and argument array to a real
 * implementation, and getSignature supplies serializers for each parameter and the result. Method
 * names and argument positions must agree across the stub, call and getSignature. A method added
 * to the interface needs a branch in both call and getSignature; otherwise that name fails with
 * error.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlin.coroutines.Continuation

import kotlinx.serialization.builtins.serializer

object RemoteMetadataUpdaterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteMetadataUpdaterApi> {
  /**
   * The proxy is handed straight to the stub as its invocation handler, so each call builds a new
   * stub.
   */
  override fun clientStub(proxy: (method: String, args: Array<Any?>, continuation: Continuation<Any?>) -> Any?): RemoteMetadataUpdaterApi {
    return RemoteMetadataUpdaterApiClientStub(proxy)
  }

  /**
   * Compares methodName against the four names in turn, casts args by position, awaits the
   * implementation and returns Unit. Any other name throws IllegalStateException through error.
   */
  override suspend fun call(
    impl: RemoteMetadataUpdaterApi,
    methodName: String,
    args: Array<Any?>,
  ): Any? {
    if (methodName == "addTag") {
      // The ordinal is cast to Number, not Int, so a numeric argument of another type, such as a
      // Long 3, is narrowed by toInt() to 3. Values beyond Int range are truncated.
      impl.addTag(editorId = args[0] as EditorId, cellOrdinal = (args[1] as Number).toInt(), tag = args[2] as JupyterTag)
      return kotlin.Unit
    }
    else if (methodName == "removeTag") {
      impl.removeTag(editorId = args[0] as EditorId, cellOrdinal = (args[1] as Number).toInt(), tag = args[2] as JupyterTag)
      return kotlin.Unit
    }
    else if (methodName == "setMetadata") {
      impl.setMetadata(editorId = args[0] as EditorId, cellIndex = (args[1] as Number).toInt(), key = args[2] as String, value = args[3] as String)
      return kotlin.Unit
    }
    else if (methodName == "removeMetadata") {
      impl.removeMetadata(editorId = args[0] as EditorId, cellIndex = (args[1] as Number).toInt(), key = args[2] as String)
      return kotlin.Unit
    }
    else error("com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi does not have method $methodName")
  }

  /**
   * Each signature lists parameters with the same names and order that call reads, each as
   * RemoteKind.Data with its kotlinx serializer, plus a Unit result. An unknown name throws
   * through error.
   */
  override fun getSignature(methodName: String): RpcSignature {
    if (methodName == "addTag") return RpcSignature("addTag", arrayOf(ParameterDescriptor("editorId",
                                                                                          RemoteKind.Data(EditorId.serializer())),
                                                                      ParameterDescriptor("cellOrdinal",
                                                                                          RemoteKind.Data(Int.serializer())),
                                                                      ParameterDescriptor("tag",
                                                                                          RemoteKind.Data(JupyterTag.serializer()))),
                                                    RemoteKind.Data(Unit.serializer()))
    else if (methodName == "removeTag") return RpcSignature("removeTag", arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(
      EditorId.serializer())), ParameterDescriptor("cellOrdinal", RemoteKind.Data(Int.serializer())), ParameterDescriptor("tag",
                                                                                                                          RemoteKind.Data(
                                                                                                                            JupyterTag.serializer()))),
                                                            RemoteKind.Data(Unit.serializer()))
    else if (methodName == "setMetadata") return RpcSignature("setMetadata", arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())),
      ParameterDescriptor("cellIndex", RemoteKind.Data(Int.serializer())), ParameterDescriptor("key", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("value", RemoteKind.Data(String.serializer()))), RemoteKind.Data(Unit.serializer()))
    else if (methodName == "removeMetadata") return RpcSignature("removeMetadata", arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())),
      ParameterDescriptor("cellIndex", RemoteKind.Data(Int.serializer())), ParameterDescriptor("key", RemoteKind.Data(String.serializer()))),
      RemoteKind.Data(Unit.serializer()))
    else error("com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi does not have method $methodName")
  }

  /**
   * Fully qualified interface name, the same string used in the error messages above.
   */
  override val apiFqn: String
    get() = "com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi"
}
