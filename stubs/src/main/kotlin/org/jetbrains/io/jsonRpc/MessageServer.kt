// Stand-in for the host's jsonRpc MessageServer: receives the messages a client sends.
package org.jetbrains.io.jsonRpc

fun interface MessageServer {
  fun messageReceived(client: Client, message: CharSequence)
}
