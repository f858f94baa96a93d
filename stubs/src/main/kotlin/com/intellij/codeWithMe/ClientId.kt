// Stand-in for the host's client id: which client (the local one here) a piece of work runs for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @JvmStatic val localId: ClientId = ClientId("Host")
    /**
     * Always the local id here; the host gives the client of the current work.
     */
    @JvmStatic val currentOrNull: ClientId? get() = localId
  }
}
