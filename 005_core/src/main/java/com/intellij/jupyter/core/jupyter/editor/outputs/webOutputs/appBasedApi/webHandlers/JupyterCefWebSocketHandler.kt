/*
 * Keeps a map from random UUIDs to web socket listeners on the registered extension instance and
 * routes browser web socket traffic to them. registerListener stores a listener and returns a ws
 * URL carrying its UUID; a handshake is accepted only while that UUID is still mapped. On connect
 * the client is tagged with its listener, which then receives each incoming message and the
 * disconnect. Entries leave the map only through removeListener.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers

import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.notebooks.jupyter.core.jupyter.preview.getJupyterBaseUrl
import com.intellij.openapi.util.Key

import io.netty.handler.codec.http.FullHttpRequest

import java.util.UUID
import java.util.concurrent.ConcurrentSkipListMap

import org.apache.http.client.utils.URIBuilder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.MessageServer
import org.jetbrains.io.webSocket.WebSocketClient
import org.jetbrains.io.webSocket.WebSocketHandshakeHandler

class JupyterCefWebSocketHandler : WebSocketHandshakeHandler() {
  companion object {
    /**
     * Looked up on every access, so all companion functions share the map of the registered
     * extension instance.
     */
    private val me: JupyterCefWebSocketHandler
      get() = HttpRequestHandler.EP_NAME.findExtensionOrFail(JupyterCefWebSocketHandler::class.java)

    fun registerListener(listener: JupyterCefWebSocketListener): URIBuilder {
      val uid: UUID = UUID.randomUUID()
      me.listeners[uid] = listener
      return addPathSegment(getJupyterBaseUrl("ws"), JUPYTER_WS_URI)
        .addParameter(UUID_PARAMETER_NAME, uid.toString())
    }

    fun removeListener(listener: JupyterCefWebSocketListener) {
      // Linear scan by value equality; only the first matching entry is removed, and an unknown
      // listener is ignored.
      val listenerEntry = me.listeners.entries.firstOrNull { it.value == listener }
      listenerEntry ?: return
      me.listeners.remove(listenerEntry.key)
    }

    fun getListener(uuid: UUID): JupyterCefWebSocketListener? = me.listeners[uuid]

    internal fun listenerExists(): Boolean = me.listeners.isNotEmpty()

    private const val UUID_PARAMETER_NAME: String = "uuid"
    private val JUPYTER_WEB_SOCKET_LISTENER_KEY: Key<JupyterCefWebSocketListener> = Key.create("JupyterListener")
    private val UUID_KEY: Key<UUID> = Key.create("UUID")
    private const val JUPYTER_WS_URI: String = "ws_jupyter"

    private fun getUidFromWsUri(uri: String): UUID? =
      URIBuilder(uri).queryParams.firstOrNull { it.name == UUID_PARAMETER_NAME }?.let { UUID.fromString(it.value) }

    private fun getUidFromWsParams(parameters: Map<String, List<String>>): UUID? {
      return parameters[UUID_PARAMETER_NAME]?.getOrNull(0)?.let { UUID.fromString(it) }
    }
  }


  private val listeners: ConcurrentSkipListMap<UUID, JupyterCefWebSocketListener> = ConcurrentSkipListMap()


  override val messageServer: MessageServer
    get() = MessageServer { client, message ->
      client.getUserData(JUPYTER_WEB_SOCKET_LISTENER_KEY)?.messageFromFrontEndArrived(message)
    }

  override fun isSupported(request: FullHttpRequest): Boolean {
    if (!super.isSupported(request)) return false
    // Refuses the handshake when the URI has no uuid parameter or the UUID is no longer
    // registered.
    if (getUidFromWsUri(request.uri())?.let { me.listeners[it] } == null) return false
    return true
  }

  override fun connected(client: Client, parameters: Map<String, List<String>>?) {
    super.connected(client, parameters)
    // Skips tagging silently when parameters, client type, UUID or listener is missing, leaving
    // that client's messages unrouted.
    if (parameters == null) return
    if (client !is WebSocketClient) return
    val uid = getUidFromWsParams(parameters) ?: return
    val listener = me.listeners[uid] ?: return
    client.putUserData(JUPYTER_WEB_SOCKET_LISTENER_KEY, listener)
    client.putUserData(UUID_KEY, uid)
    listener.clientConnected(client)
  }

  override fun disconnected(client: Client) {
    if (client !is WebSocketClient) return
    val listener = client.getUserData(JUPYTER_WEB_SOCKET_LISTENER_KEY) ?: return
    listener.clientDisconnected()
  }
}
