/*
 * Watches cell-run submissions in one notebook editor and, when the file's module uses a managed
 * server that is still installing packages, shows something at the point where the user last
 * clicked to run a cell. The companion's install builds one notifier per editor, ties its lifetime
 * to the editor, and stores it so get can find it later. Callers must set lastCellRunClickPoint
 * before a submission, or nothing is shown. Config and server lookups run in a background
 * coroutine; only the final step switches to the EDT.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notifier

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.getEDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * On "run cell" in an editor with a managed server, notifies the user
 * while packages of the server are being installed
 */
class JupyterCellRunUserNotifier(val editor: EditorImpl) : Disposable.Default {
  init {
    // Fails with a NullPointerException if the editor has no notebook, so install should only be
    // called on notebook editors.
    val notebook = editor.getNotebookOrNull()!!
    val listeners = notebook.listeners
    val listener = object : CellExecutionListener {
      override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
        // avoiding spamming the user
        if (System.currentTimeMillis() - lastTimeShowed < FADE_TIMEOUT) return
        // Submissions with no recorded click point (for example, runs not started by a click) are
        // ignored.
        val point = lastCellRunClickPoint ?: return
        val project = editor.project ?: return
        val bnf = editor.getNotebookFileOrNull() ?: return
        val file = bnf.file ?: return

        launchBackground {
          val module = ModuleUtilCore.findModuleForFile(file, project) ?: return@launchBackground
          val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(bnf, project)
          if (serverConfig is JupyterManagedServerConfig) {
            // to handle click event first
            delay(200)
            val jupyterServer = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, file)
            val managed = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(jupyterServer) ?: return@launchBackground
            when (managed.state) {
              is JupyterServerPackageInstalling -> {
                // Recorded only when something is actually shown, so the throttle window counts
                // from the last display, not the last submission.
                lastTimeShowed = System.currentTimeMillis()
                withContext(Dispatchers.EDT, JupyterCellRunUserNotifierListenerExecutionSubmittedClosure1x1x1(point))
              }
              else -> {}
            }
          }
        }
      }
    }
    // Passing this as the parent disposable removes the listener when the notifier is disposed.
    listeners.cellExecutionListeners.addListener(listener, this)
  }

  /**
   * Written from outside this class; it is read on each submission and never cleared here, so an
   * old point can be reused.
   */
  var lastCellRunClickPoint: RelativePoint? = null
  private var lastTimeShowed: Long = 0

  companion object {
    /**
     * Example: shown at 10000 ms, a submission at 10800 ms is skipped (800 < 1200), while one at
     * 11300 ms proceeds.
     */
    private const val FADE_TIMEOUT = 1200L
    private val MANAGED_SERVER_NOTIFIER_KEY: Key<JupyterCellRunUserNotifier> = Key("MANAGED_SERVER_NOTIFIER_KEY")

    fun install(editor: EditorImpl) {
      val cellRunUserNotifier = JupyterCellRunUserNotifier(editor)
      // Disposing the editor also disposes the notifier and, through it, its listener.
      Disposer.register(editor.disposable, cellRunUserNotifier)
      editor.putUserData(MANAGED_SERVER_NOTIFIER_KEY, cellRunUserNotifier)
    }

    /**
     * Returns null for editors that install never received.
     */
    fun get(editor: Editor): JupyterCellRunUserNotifier? {
      return editor.getUserData(MANAGED_SERVER_NOTIFIER_KEY)
    }
  }
}
