/*
 * Registers the backend implementation of RemoteJupyterWebViewClientApi with the RPC layer, which
 * calls remoteApis on the sink to pair the interface descriptor with its implementation.
 */
package com.intellij.jupyter.split.backend.webview.webview

import com.intellij.jupyter.split.common.RemoteJupyterWebViewClientApi
import com.intellij.jupyter.split.common.RemoteJupyterWebViewClientApiRemoteApiDescriptorImpl
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.RemoteApiDescriptor

internal class RemoteJupyterWebViewClientApiProvider : RemoteApiProvider {

    override fun RemoteApiProvider.Sink.remoteApis() {
        // A null descriptor stops registration with an error naming the API.
        val descriptor = (RemoteJupyterWebViewClientApiRemoteApiDescriptorImpl as RemoteApiDescriptor<RemoteJupyterWebViewClientApi>?)
                         ?: error("Couldn't get remoteApiDescriptor for ${RemoteJupyterWebViewClientApi::class}, enable RPC plugin")
        // The factory supplies RemoteJupyterWebViewClientImpl as the implementation.
        remoteApi(descriptor) {
            RemoteJupyterWebViewClientImpl
        }
    }
}
