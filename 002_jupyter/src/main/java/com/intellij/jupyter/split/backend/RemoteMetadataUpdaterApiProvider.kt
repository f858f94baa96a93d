/*
 * Registers RemoteMetadataUpdaterImpl as the backend handler for calls to RemoteMetadataUpdaterApi
 * arriving over the remote API channel.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class RemoteMetadataUpdaterApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<RemoteMetadataUpdaterApi>()) { RemoteMetadataUpdaterImpl }
  }
}
