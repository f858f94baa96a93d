// Stand-in for the host's descriptor of a remote interface: method signatures, dispatch to an implementation, client stubs.
package fleet.rpc

import kotlin.coroutines.Continuation

interface RemoteApiDescriptor<T : RemoteApi<*>> {
  val apiFqn: String
  fun getSignature(methodName: String): RpcSignature
  suspend fun call(impl: T, methodName: String, args: Array<Any?>): Any?
  fun clientStub(proxy: (method: String, args: Array<Any?>, continuation: Continuation<Any?>) -> Any?): T
}
