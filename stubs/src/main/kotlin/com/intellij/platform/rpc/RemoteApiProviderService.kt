// Stand-in for the host's lookup of remote interfaces; frontend and backend share one process in the
// stand-in host, so a lookup gives the implementation that a registered RemoteApiProvider binds.
package com.intellij.platform.rpc

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

object RemoteApiProviderService {
  @Suppress("UNCHECKED_CAST")
  suspend fun <T : RemoteApi<Unit>> resolve(descriptor: RemoteApiDescriptor<T>): T {
    val fqn = descriptor.apiFqn
    var found: (() -> Any)? = null
    val sink = object : RemoteApiProvider.Sink {
      override fun <A : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<A>, implementation: () -> A) {
        if (found == null && descriptor.apiFqn == fqn) found = implementation
      }
    }
    for (provider in RemoteApiProvider.EP_NAME.extensionList) {
      with(provider) { sink.remoteApis() }
    }
    return (found ?: error("No remote API provider for ${descriptor.apiFqn}")).invoke() as T
  }
}
