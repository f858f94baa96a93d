/*
 * Bridges a notebook editor and its web view of cell outputs. Outgoing updates (outputs, repaints,
 * scrolling, theme, widget state and script-loader replies) are wrapped in typed messages and sent
 * through one abstract sender. Incoming front-end text is parsed once and handed to an abstract
 * processor. Subclasses choose the transport and the processors, and the notebook file always
 * comes from the editor.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontRepaintOutputsMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontScrollToOffsetMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontUpdateUIThemeMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.UpdateOutputs
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.WidgetStateMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.BackToFrontScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers.JupyterCefWebSocketListener
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageWrapper
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor

/**
 * The editor given at construction decides the notebook file that the client and its processors
 * work on.
 */
abstract class JupyterWebViewClient(val editor: Editor) : JupyterCefWebSocketListener, Disposable.Default,
  JupyterKernelToFrontEndApi {

    /**
     * Handlers that a subclass consults when a parsed front-end message arrives.
     */
    protected abstract val messageProcessors: List<JupyterMessageProcessor<*>>

    /**
     * Read from the editor on each access rather than cached, so it follows whatever notebook file
     * the editor reports.
     */
    override val virtualFile: BackedNotebookVirtualFile
        get() = editor.notebookFile

    /**
     * The argument is already a message, so it is sent as is, while every other helper below first
     * wraps its arguments.
     */
    internal fun updateOutputs(outputs: UpdateOutputs) {
        sendIntellijMessage(outputs)
    }

    internal fun repaintOutputs(outputIds: Array<String>) {
        sendIntellijMessage(BackToFrontRepaintOutputsMessage(outputIds))
    }

    internal fun scrollToOffset(offset: Int) {
        sendIntellijMessage(BackToFrontScrollToOffsetMessage(offset))
    }

    internal fun setWidgetScriptResponse(code: ScriptLoaderMessageType, payload: Any?) {
        // Only the numeric code of the type is put in the message, next to an untyped payload.
        sendIntellijMessage(BackToFrontScriptMessage(code.code, payload))
    }

    internal fun updateUITheme(background: String, dark: String, newUI: String) {
        sendIntellijMessage(BackToFrontUpdateUIThemeMessage(background, dark, newUI))
    }

    internal fun setWidgetState(state: JsonNode) {
        sendIntellijMessage(WidgetStateMessage(state))
    }

    abstract fun sendIntellijMessage(message: BackToFrontMessage)

    /**
     * Final so every subclass gets the same parsing step, and both the raw text and the parsed
     * wrapper are passed on so implementations can use either form.
     */
    final override fun messageFromFrontEndArrived(message: CharSequence) {
        val messageWrapper = JupyterMessageWrapper.fromString(message.toString())
        processMessage(message, messageWrapper)
    }

    abstract fun processMessage(message: CharSequence, parsedMessage: JupyterMessageWrapper)
}
