/*
 * Connects a notebook editor's web outputs to an off-screen browser page through a web socket.
 * createOffscreenManager calls createUrl, which creates the socket, registers it with the web
 * socket handler, and stores the socket, its URL and an output buffer in the editor's user data.
 * It then returns the page URL, which carries theme, trust and server token parameters. Each
 * output passed to createOffscreenComponentImpl is added to that buffer and returned as a
 * component with a disposable that removes it again. disposeApi clears the three user data
 * entries.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.editor.outputs.util.removeAndDisposeUserData
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.EmptyComponent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers.JupyterCefWebSocketHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffScreenManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.jupyter.core.jupyter.trust.JupyterTrustManager
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.notebooks.jupyter.core.jupyter.preview.JupyterCefHttpHandlerBase
import com.intellij.notebooks.jupyter.core.jupyter.preview.addParameter
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorGutterColor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.NewUiValue

import java.awt.BorderLayout
import java.util.UUID

import javax.swing.JComponent
import javax.swing.JPanel

import org.jetbrains.builtInWebServer.acquireToken

class JupyterAppBasedApi(editor: Editor) : JupyterWebOutputApi(editor) {

  /**
   * The theme manager is installed at construction, before any page URL exists.
   */
  init {
    JupyterThemeManager.installThemeManager(editor, this)
  }

  private fun createUrl(): String {
    // Must run at most once per editor, because a second call would find the stored socket and
    // URL. This is only checked when assertions are enabled.
    assert(editor.getUserData(WS_URL_KEY) == null && editor.getUserData(WEB_SOCKET_KEY) == null) { "Raster already created" }
    val notebookFile = editor.getNotebookFile()

    // Values the page reports through the socket are forwarded to the off-screen manager's
    // changeCellBounds.
    val listener = JupyterPreviewMessageListener { offScreenManager.changeCellBounds(it) }
    val socket = JupyterPreviewApiSocket(listener, editor.project!!, notebookFile)
    // The socket's lifetime is tied to this API, so disposing the API disposes the socket.
    Disposer.register(this, socket)
    editor.putUserData(WEB_SOCKET_KEY, socket)

    val wsUrl = JupyterCefWebSocketHandler.registerListener(socket).toString()
    editor.putUserData(WS_URL_KEY, wsUrl)

    val isTrusted = JupyterTrustManager.isTrusted(editor)

    // createOffscreenComponentImpl reads this buffer with a non-null assertion, so createUrl must
    // have run before any output is added.
    val buffer = JupyterPreviewOutputsBuffer(socket)
    editor.putUserData(OUTPUT_BUFFER_KEY, buffer)
    // the buffer listens to inlay changes
    NotebookCellInlayManager.get(editor)!!.setChangedListener(buffer)

    // The cast requires the editor to be an EditorImpl. The page background is set to the gutter
    // background.
    val backgroundColor = ColorUtil.toHtmlColor(EditorGutterColor.getEditorGutterBackgroundColor(editor as EditorImpl, false))
    val url = JupyterCefHttpHandlerBase.indexUrl
      .addParameter("url", wsUrl)
      .addParameter("background", backgroundColor)
      .addParameter("dark", !JBColor.isBright())
      .addParameter("newUI", NewUiValue.isEnabled())
      .addParameter("trusted", isTrusted)
      // token of the built-in web server
      .addParameter("_ijt", acquireToken())
      .toString()

    // On disposal, the socket's listener is removed on the UI thread, and the disposing thread
    // blocks until that is done if it is not the UI thread.
    Disposer.register(this) {
      invokeAndWaitIfNeeded {
        // remove the listener on the UI thread
        JupyterCefWebSocketHandler.removeListener(socket)
      }
    }

    // Widget state saved in the notebook metadata, if any, is handed to the socket before current
    // comms are requested.
    val widgetStateNode = notebookFile.notebook.metadata.getObject("widgets")?.getJsonNode("application/vnd.jupyter.widget-state+json")
    if (widgetStateNode != null) {
      socket.setWidgetState(widgetStateNode)
    }
    requestCurrentComms(editor, socket)
    getKernelSession(editor)?.purgeFrontEndMessageBuffer()
    return url
  }

  /**
   * Null until createUrl stores the socket.
   */
  override val frontEndApi: JupyterKernelToFrontEndApi?
    get() = editor.getUserData(WEB_SOCKET_KEY)

  override fun createOffscreenManager(): NotebookOffScreenManager {
    return NotebookOffScreenManager(editor as EditorImpl, createUrl())
  }

  /**
   * Each output gets a fresh random id, which is later used to remove it from the buffer.
   */
  override fun createOutputId(): String {
    return UUID.randomUUID().toString()
  }

  override fun createOffscreenComponentImpl(output: JupyterWebOutputInfo): Pair<JComponent, Disposable>? {
    // Both lookups use non-null assertions: the buffer must exist and the cell index must resolve
    // to a live cell pointer.
    val outputBuffer = editor.getUserData(OUTPUT_BUFFER_KEY)!!
    val cellPointer = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(output.cellIndex)!!
    val isCellTrusted = JupyterNotebookTrustManager.isTrusted(editor, cellPointer)

    return when (output) {
      is JupyterWebOutputInfo.Output -> {
        val cellIndex: Int = output.cellIndex
        // Increase output index counting all outputs from previous cells
        val above = offScreenManager.cellOutputs.values.count { it.info.cellIndex < cellIndex }
        // For example, with two outputs already registered for earlier cells and outputIndex 1,
        // the buffer receives index 3.
        val outputIndex = above + output.outputIndex
        outputBuffer.addOutput(output.id, output.output, outputIndex, isCellTrusted)
        val webOutputAndDisposable = offScreenManager.createCellOutput(output)
        val componentAndDisposable =
          if (output.unsafeContentMarker && !isCellTrusted) {
            val panel = JPanel(BorderLayout()).apply {
              add(createUntrustedPlaceholder(editor, false), BorderLayout.NORTH)
              add(webOutputAndDisposable.first, BorderLayout.SOUTH)
            }
            panel to webOutputAndDisposable.second
          }
          else webOutputAndDisposable

        val (component, parent) = componentAndDisposable
        // Registering this under the parent means disposing the output also removes it from the
        // buffer. Both disposables are also kept on the component as client properties.
        val removalDisposable = Disposable { outputBuffer.removeOutput(output.id) }
        component.putClientProperty(OUTPUT_DISPOSABLE_KEY, parent)
        component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, removalDisposable)
        Disposer.register(parent, removalDisposable)
        componentAndDisposable
      }
      is JupyterWebOutputInfo.JavaScript -> {
        // JavaScript outputs create no off-screen web component. They get a new root disposable
        // and show either an untrusted placeholder or an empty component.
        val parent = Disposer.newDisposable()
        outputBuffer.addJs(output.id, output.output)

        val component = if (!isCellTrusted) createUntrustedPlaceholder(editor, true)
        else EmptyComponent()
        val componentAndDisposable = component to parent
        val removalDisposable = Disposable { outputBuffer.removeJs(output.id) }
        component.putClientProperty(OUTPUT_DISPOSABLE_KEY, parent)
        component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, removalDisposable)
        Disposer.register(parent, removalDisposable)

        componentAndDisposable
      }
    }
  }

  override fun disposeApi(editor: Editor) {
    // The base cleanup runs first, then the URL, socket and buffer entries are removed and
    // disposed.
    super.disposeApi(editor)
    val keysToDispose = listOf(WS_URL_KEY, WEB_SOCKET_KEY, OUTPUT_BUFFER_KEY)
    for (key in keysToDispose) {
      editor.removeAndDisposeUserData(key)
    }
  }

}
