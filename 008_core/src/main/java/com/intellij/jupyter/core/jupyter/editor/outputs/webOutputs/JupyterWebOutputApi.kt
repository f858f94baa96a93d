/*
 * An abstract per-editor API renders notebook outputs through one off-screen browser manager. The
 * manager is created lazily on the first component request, and browser handlers are attached to
 * it then. Rendered components are tracked by id until their disposables fire. Subclasses supply
 * the manager, the component creation and the output ids. The companion stores the API in editor
 * user data, builds the app-based default on demand and ties it to an editor disposable.
 * Reinstalling tears down the old API and its manager before installing a new one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.injected.editor.EditorWindow
import com.intellij.jupyter.core.jupyter.editor.outputs.util.removeAndDisposeUserData
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterAppBasedApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.JupyterCefDisplayHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.JupyterCefDownloadHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.JupyterCefJSDialogHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.JupyterCefRequestHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffScreenManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.jcef.JBCefClient
import javax.swing.JComponent

/**
 * Base web api that renders notebook outputs as components of an off-screen browser
 */
abstract class JupyterWebOutputApi(protected val editor: Editor) : Disposable {

  /**
   * A read-only view of live output components keyed by output id. An entry disappears when its
   * component's disposable is disposed.
   */
  val outputs: Map<String, JComponent>
    get() = _outputs

  private val _outputs: MutableMap<String, JComponent> = mutableMapOf()

  abstract val frontEndApi: JupyterKernelToFrontEndApi?

  fun createComponent(output: JupyterWebOutputInfo): Pair<JComponent, Disposable> {
    // Only one manager exists per editor, and user data is the shared slot. Registering it under
    // this API means that disposing the API also disposes the manager.
    if (editor.getUserData(OFFSCREEN_MANAGER_KEY) == null) {
      val manager = createOffscreenManager()
      Disposer.register(this, manager)
      initHandlers(manager)
      editor.putUserData(OFFSCREEN_MANAGER_KEY, manager)
    }

    val result = createOffscreenComponentImpl(output)
    if (result != null) {
      _outputs[output.id] = result.first
      // This keeps the map from holding components past their lifetime.
      Disposer.register(result.second, Disposable {
        _outputs.remove(output.id)
      })
    }
    // When the subclass returns null, callers still get a pair to dispose: a placeholder and a
    // fresh disposable. Nothing is added to outputs in that case.
    return result ?: Pair(EmptyComponent(), Disposer.newDisposable())
  }

  protected abstract fun createOffscreenComponentImpl(output: JupyterWebOutputInfo): Pair<JComponent, Disposable>?

  protected val offScreenManager: NotebookOffScreenManager
    get() = editor.getUserData(OFFSCREEN_MANAGER_KEY) ?: error("Call createOffscreenComponent first")

  override fun dispose() {}

  private fun initHandlers(manager: NotebookOffScreenManager) {
    // Without a project no handlers are attached. The manager is still stored, so handlers are
    // never added later for this editor.
    val project = editor.project ?: return
    val browser = manager.browser.cefBrowser
    val client: JBCefClient = manager.browser.jbCefClient

    val requestHandler = JupyterCefRequestHandler(editor.getNotebookFile().notebook)
    client.addRequestHandler(requestHandler, browser)

    val displayHandler = JupyterCefDisplayHandler()
    client.addDisplayHandler(displayHandler, browser)

    val downloadHandler = JupyterCefDownloadHandler(project)
    client.addDownloadHandler(downloadHandler, browser)

    val jsDialogHandler = JupyterCefJSDialogHandler()
    client.addJSDialogHandler(jsDialogHandler, browser)

    // The four handlers are detached when the manager is disposed, so the browser client no longer
    // keeps them.
    val disposable = Disposable {
      client.removeRequestHandler(requestHandler, browser)
      client.removeDisplayHandler(displayHandler, browser)
      client.removeDownloadHandle(downloadHandler, browser)
      client.removeJSDialogHandler(jsDialogHandler, browser)
    }

    Disposer.register(manager, disposable)
  }

  protected abstract fun createOffscreenManager(): NotebookOffScreenManager

  abstract fun createOutputId() : String

  companion object {
    val OFFSCREEN_MANAGER_KEY: Key<NotebookOffScreenManager> = Key("NotebookOffscreenManager")
    private val JUPYTER_WEB_OUTPUT_API_KEY: Key<JupyterWebOutputApi> = Key("JupyterWebOutputApi")

    fun installWebOutputApi(editor: EditorImpl) {
      val api = defaultImpl(editor, editor.disposable)
      editor.putUserData(JUPYTER_WEB_OUTPUT_API_KEY, api)
    }

    /**
     * Disposes the installed API, if any, and installs a fresh one
     */
    fun reinstallWebOutputApi(editor: EditorImpl) {
      // Does nothing when no API is installed on this editor.
      val api = editor.getUserData(JUPYTER_WEB_OUTPUT_API_KEY) ?: return
      // This runs before Disposer.dispose so that the manager key is cleared from user data.
      // Otherwise the new API would find the old, disposed manager in user data and skip creating
      // its own.
      api.disposeApi(editor)
      Disposer.dispose(api)
      installWebOutputApi(editor)
    }

    val Editor.jupyterWebOutputApi: JupyterWebOutputApi
      get() {
        // The lifetime comes from the editor itself, an EditorImpl's disposable, or an injected
        // window's EditorImpl delegate. Any other editor fails with an error.
        return getUserData(JUPYTER_WEB_OUTPUT_API_KEY) ?: run {
          val disposable =
            when (this) {
              is Disposable -> this
              is EditorImpl -> this.disposable
              is EditorWindow -> (this.delegate as? EditorImpl)?.disposable
              else -> null
            } ?: error("$this is not disposable editor. Either call install or provide disposable editor")

          // For an injected EditorWindow, the API is built against the host delegate editor.
          val value = defaultImpl((this as? EditorWindow)?.delegate ?: this, disposable)
          this.putUserData(JUPYTER_WEB_OUTPUT_API_KEY, value)
          value
        }
      }

    private fun defaultImpl(editor: Editor, disposable: Disposable): JupyterWebOutputApi =
      JupyterAppBasedApi(editor).also { api ->
        Disposer.register(disposable, api)
      }

  }

  /**
   * The base version only removes the off-screen manager key. Subclasses may override it to
   * release more.
   */
  open fun disposeApi(editor: Editor) {
    removeAndDisposeUserData(editor, OFFSCREEN_MANAGER_KEY)
  }
}
