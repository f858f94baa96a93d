/*
 * Shared editor user-data keys and helpers for the browser-page output API. The keys hold each
 * editor's page URL, web-view client and output buffer, plus the disposables attached to each
 * output component. requestCurrentComms sends a comm-info request to the kernel and forwards the
 * reply to the page.
 */
@file:JvmName("JupyterAppBasedApiKt")

package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommInfoMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import javax.swing.JComponent

internal val WS_URL_KEY: Key<String> = Key.create("wsUrl")

val WEB_SOCKET_KEY: Key<JupyterWebViewClient> = Key.create("webSocket")

val OUTPUT_BUFFER_KEY: Key<JupyterPreviewOutputsBuffer> = Key.create("outputs")

// output-specific disposables
val OUTPUT_DISPOSABLE_KEY: Key<Disposable> = Key.create("outputDisposable")
val OUTPUT_REMOVAL_DISPOSABLE_KEY: Key<Disposable> = Key.create("outputRemovalDisposable")

internal fun createUntrustedPlaceholder(editor: Editor, jsOnly: Boolean): JComponent {
  val panel = JupyterUntrustedPlaceholder(editor, jsOnly).component
  return panel
}

/**
 * Does nothing when the editor has no kernel session. The request is sent on a pooled thread, and
 * only the comm-info reply is passed to the client's sink.
 */
internal fun requestCurrentComms(editor: Editor, client: JupyterWebViewClient) {
  editor.getKernelSession()?.let { session ->
    session.sendMessageOnPooledThread(
      JupyterCommInfoMessageBuilder(session.sessionId.id).build(),
      object : JupyterExecutionCallbackAdapter() {
        override fun onCommInfoReply(message: JupyterMessage) {
          client.sendMessageToSink(message)
        }
      }
    )
  }
}
