/*
 * Shows notebook outputs in an embedded browser page that talks to the kernel through a web-socket
 * client. createOffscreenManager calls createUrl, which creates that client, stores it with the
 * page URL and an output buffer in the editor's user data, and builds the page address. Each
 * offscreen output component then pushes its content into the buffer and removes it again when its
 * disposable is disposed. disposeApi removes and disposes the three editor entries.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.editor.outputs.util.removeAndDisposeUserData
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.EmptyComponent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.webHandlers.JupyterCefWebSocketHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClientFactory
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffScreenManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.jupyter.core.jupyter.trust.JupyterTrustManager
import com.intellij.notebooks.jupyter.core.jupyter.preview.JupyterCefHttpHandlerBase
import com.intellij.notebooks.jupyter.core.jupyter.preview.addParameter
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.ui.getUpdateManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.NewUiValue
import java.awt.BorderLayout
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.collections.count

class JupyterAppBasedApi(editor: Editor) : JupyterWebOutputApi(editor) {

  init {
    // Runs at construction, before any page URL or client exists.
    JupyterThemeManager.installThemeManager(editor, this)
  }

  private fun createUrl(): String {
    // createUrl may run only once per editor, because a second client and listener would replace
    // the stored ones.
    assert(editor.getUserData(WS_URL_KEY) == null && editor.getUserData(WEB_SOCKET_KEY) == null) {
      "Raster already created"
    }

    val file = editor.notebookFile
    // A null client aborts with an exception, so no offscreen manager is created. The client is
    // disposed together with this API.
    val client = JupyterWebViewClientFactory.createClient(editor) ?: throw IllegalStateException("Failed to create web socket client")
    Disposer.register(this, client)
    editor.putUserData(WEB_SOCKET_KEY, client)

    // The encoded address returned by the web-socket handler is passed to the page as its "url"
    // parameter.
    val encodedUrl = JupyterCefWebSocketHandler.registerListener(client).toString()
    editor.putUserData(WS_URL_KEY, encodedUrl)

    val isTrusted = JupyterTrustManager.isTrusted(editor)
    // The buffer wraps the client and also listens to the editor's update manager.
    val outputs = JupyterPreviewOutputsBuffer(client)
    editor.putUserData(OUTPUT_BUFFER_KEY, outputs)
    getUpdateManager(editor).setChangedListener(outputs)

    // The editor background is converted to an HTML color string so the page can match it.
    val background = ColorUtil.toHtmlColor(NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.get())
    val url = JupyterCefHttpHandlerBase.indexUrl
      .addParameter("url", encodedUrl)
      .addParameter("background", background)
      .addParameter("dark", !JBColor.isBright())
      .addParameter("newUI", NewUiValue.isEnabled())
      .addParameter("trusted", isTrusted)
      .toString()

    Disposer.register(this) {
      // Removing the listener runs through invokeAndWaitIfNeeded, which blocks until it has run on
      // the UI thread.
      invokeAndWaitIfNeeded {
        JupyterCefWebSocketHandler.removeListener(client)
      }
    }

    //restore widgets from metadata
    file.notebook.metadata.getObject("widgets")?.getJsonNode("application/vnd.jupyter.widget-state+json")?.let {
      client.setWidgetState(it)
    }

    // Asks the kernel for its open comms so the page learns of them. After that, the session's
    // front-end message buffer is purged; both steps are skipped when no session exists.
    requestCurrentComms(editor, client)
    editor.getKernelSession()?.purgeFrontEndMessageBuffer()
    return url
  }

  override fun getFrontEndApi(): JupyterKernelToFrontEndApi? {
    return editor.getUserData(WEB_SOCKET_KEY)
  }

  override fun createOffscreenManager(): NotebookOffScreenManager {
    return NotebookOffScreenManager(editor as EditorImpl, createUrl())
  }

  override fun createOutputId(): String = UUID.randomUUID().toString()

  override fun createOffscreenComponentImpl(output: JupyterWebOutputInfo): Pair<JComponent, Disposable> {
    // Both !! calls need createUrl to have stored the buffer and the cell index to match an
    // existing cell; otherwise they throw.
    val outputs = editor.getUserData(OUTPUT_BUFFER_KEY)!!
    val pointer = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(output.cellIndex)!!
    val isTrusted = JupyterNotebookTrustManager.isTrusted(editor, pointer)
    return when (output) {
      is JupyterWebOutputInfo.Output -> {
        val cellIndex = output.cellIndex
        val manager = offScreenManager
        // The index counts across the whole notebook: outputs the manager already holds for
        // earlier cells, plus the index inside this cell. If cells 0 and 1 hold 2 and 1 outputs,
        // output 0 of cell 2 gets index 3.
        val outputIndex = manager.cellOutputs.values.count({ it.info.cellIndex < cellIndex }) + output.outputIndex

        outputs.addOutput(output.id, output.output, outputIndex, isTrusted)
        var result = manager.createCellOutput(output)
        // Unsafe content in an untrusted cell gets a placeholder above the rendered output. The
        // original disposable is kept for the wrapping panel.
        if (output.unsafeContentMarker && !isTrusted) {
          val placeholder = createUntrustedPlaceholder(editor, false)
          val container = JPanel(BorderLayout())
          container.add(placeholder, BorderLayout.NORTH)
          container.add(result.first, BorderLayout.SOUTH)
          result = Pair(container, result.second)
        }

        val disposable = result.second
        // Registered as a child of the output's disposable, so disposing the output also removes
        // it from the buffer.
        val removalDisposable: Disposable = Disposable { outputs.removeOutput(output.id) }
        val component = result.first
        // Both disposables are stored on the component so code holding only the component can
        // reach them.
        component.putClientProperty(OUTPUT_DISPOSABLE_KEY, disposable)
        component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, removalDisposable)
        Disposer.register(disposable, removalDisposable)
        result
      }
      is JupyterWebOutputInfo.JavaScript -> {
        // JavaScript gets a fresh disposable and no rendered view: an empty component when
        // trusted, or a placeholder in jsOnly mode.
        val disposable = Disposer.newDisposable()
        outputs.addJs(output.id, output.output)
        val result = Pair<JComponent, Disposable>(
          if (isTrusted) EmptyComponent() else createUntrustedPlaceholder(editor, true), disposable
        )
        val removalDisposable: Disposable = Disposable { outputs.removeJs(output.id) }
        val component = result.first
        component.putClientProperty(OUTPUT_DISPOSABLE_KEY, disposable)
        component.putClientProperty(OUTPUT_REMOVAL_DISPOSABLE_KEY, removalDisposable)
        Disposer.register(disposable, removalDisposable)
        result
      }
    }
  }

  override fun disposeApi(editor: Editor) {
    // The base class cleans up first; then the URL, client and buffer entries are removed and
    // disposed.
    super.disposeApi(editor)
    for (key in listOf(WS_URL_KEY, WEB_SOCKET_KEY, OUTPUT_BUFFER_KEY)) {
      editor.removeAndDisposeUserData(key)
    }
  }
}
