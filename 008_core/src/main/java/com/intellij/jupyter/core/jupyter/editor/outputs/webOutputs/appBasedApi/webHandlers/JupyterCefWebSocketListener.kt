package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.io.webSocket.WebSocketClient
import java.nio.file.Path

/**
 * The notebook side of a web socket that a notebook's web outputs open to the IDE: it learns when
 * its client connects and leaves, receives the client's messages and resolves the files the
 * outputs ask for.
 */
interface JupyterCefWebSocketListener {
  /**
   * The notebook the socket belongs to; paths are resolved for its outputs.
   */
  val virtualFile: BackedNotebookVirtualFile

  fun clientConnected(client: WebSocketClient)

  fun clientDisconnected()

  /**
   * The raw text as the front end sent it; parsing it is up to the listener.
   */
  fun messageFromFrontEndArrived(message: CharSequence)

  /** The local file that [path], as written in an output, stands for; null if it may not be served. */
  fun resolveFilePath(path: String): Path?
}
