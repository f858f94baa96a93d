/*
 * Per-editor base for rendering web outputs off screen. install stores a JupyterAppBasedApi in the
 * editor's user data and ties it to the editor's lifetime; get and getJupyterWebOutputApi fetch
 * it. The first createComponent or initOffscreenManager call lazily builds one off-screen manager
 * per editor, attaches browser handlers to it and caches it under OFFSCREEN_MANAGER_KEY;
 * subclasses supply the manager and the components. Each component is tracked in outputs by output
 * id until its disposable is disposed. reinstall tears down the manager and the old API before
 * installing a new one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.helper.notebookFile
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
import javax.swing.JComponent

abstract class JupyterWebOutputApi(protected val editor: Editor) : Disposable {
  abstract fun getFrontEndApi(): JupyterKernelToFrontEndApi?

  private val _outputs = mutableMapOf<String, JComponent>()
  /**
   * Read-only view of the tracked components; entries disappear when their disposables are
   * disposed.
   */
  val outputs: Map<String, JComponent> get() = _outputs

  /**
   * Returns the cached manager, or builds one: it is made a child of this API, handlers are
   * attached, and only then is it cached so later calls reuse it.
   */
  fun initOffscreenManager(): NotebookOffScreenManager {
    return editor.getUserData(OFFSCREEN_MANAGER_KEY)
           ?: createOffscreenManager().also {
             Disposer.register(this, it)
             initHandlers(it)
             editor.putUserData(OFFSCREEN_MANAGER_KEY, it)
           }
  }

  fun createComponent(output: JupyterWebOutputInfo): Pair<JComponent, Disposable> {
    initOffscreenManager()
    val (component, disposable) = createOffscreenComponentImpl(output)
               ?: return Pair(EmptyComponent(), Disposer.newDisposable())
    _outputs[output.id] = component
    Disposer.register(disposable) { _outputs.remove(output.id) }
    return Pair(component, disposable)
  }

  /**
   * Throws IllegalStateException until a manager has been created for this editor.
   */
  val offScreenManager: NotebookOffScreenManager
    get() = editor.getUserData(OFFSCREEN_MANAGER_KEY)
            ?: error("Call createOffscreenComponent first")

  protected abstract fun createOffscreenComponentImpl(output: JupyterWebOutputInfo): Pair<JComponent, Disposable>?

  protected abstract fun createOffscreenManager(): NotebookOffScreenManager

  abstract fun createOutputId(): String

  /**
   * Without a project no handlers are attached. Each of the four handlers is removed from the
   * browser client when the manager is disposed.
   */
  private fun initHandlers(manager: NotebookOffScreenManager) {
    val project = editor.project ?: return
    val cefBrowser = manager.browser.cefBrowser
    val cefClient = manager.browser.jbCefClient

    val requestHandler = JupyterCefRequestHandler(editor.notebookFile.notebook)
    cefClient.addRequestHandler(requestHandler, cefBrowser)

    val displayHandler = JupyterCefDisplayHandler()
    cefClient.addDisplayHandler(displayHandler, cefBrowser)

    val downloadHandler = JupyterCefDownloadHandler(project)
    cefClient.addDownloadHandler(downloadHandler, cefBrowser)

    val dialogHandler = JupyterCefJSDialogHandler()
    cefClient.addJSDialogHandler(dialogHandler, cefBrowser)
    Disposer.register(manager) {
      cefClient.removeRequestHandler(requestHandler, cefBrowser)
      cefClient.removeDisplayHandler(displayHandler, cefBrowser)
      cefClient.removeDownloadHandle(downloadHandler, cefBrowser)
      cefClient.removeJSDialogHandler(dialogHandler, cefBrowser)

    }
  }

  companion object {
    val OFFSCREEN_MANAGER_KEY = Key<NotebookOffScreenManager>("NotebookOffscreenManager")

    private val JUPYTER_WEB_OUTPUT_API_KEY = Key<JupyterWebOutputApi>("JupyterWebOutputApi")

    fun reinstall(editor: EditorImpl) {
      // Does nothing if install was never called for this editor. The manager is dropped through
      // disposeApi before the old API is disposed.
      val oldApi = editor.getUserData(JUPYTER_WEB_OUTPUT_API_KEY) ?: return
      oldApi.disposeApi(editor)
      Disposer.dispose(oldApi)
      install(editor)
    }

    fun install(editor: EditorImpl) {
      val api = JupyterAppBasedApi(editor)
      // Registering with the editor's disposable disposes the API together with the editor.
      Disposer.register(editor.disposable, api)
      editor.putUserData(JUPYTER_WEB_OUTPUT_API_KEY, api)
    }

    /**
     * Throws NullPointerException if install has not been called for this editor.
     */
    operator fun get(editor: Editor): JupyterWebOutputApi = editor.getUserData(JUPYTER_WEB_OUTPUT_API_KEY)!!

    /** Null if install has not been called for this editor. */
    fun getJupyterWebOutputApi(editor: Editor): JupyterWebOutputApi? = editor.getUserData(JUPYTER_WEB_OUTPUT_API_KEY)
  }

  /**
   * Cleanup comes from Disposer children, such as the manager registered in initOffscreenManager,
   * and from disposeApi.
   */
  override fun dispose() { }

  open fun disposeApi(editor: Editor) {
    // Hands OFFSCREEN_MANAGER_KEY to removeAndDisposeUserData, so the next initOffscreenManager
    // call builds a new manager.
    editor.removeAndDisposeUserData(OFFSCREEN_MANAGER_KEY)
  }
}
