/*
 * Shows a short balloon above the last cell-run click point when a cell is submitted while the
 * managed Jupyter server is installing packages. install creates one notifier per editor, ties its
 * lifetime to the editor's disposable and stores it in user data, where get finds it. The
 * execution listener drops submissions inside the throttle window, those without a click point and
 * those whose config is not a managed server. It then checks the server state on a background
 * coroutine and builds the balloon on the EDT.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notifier

import com.intellij.ide.IdeTooltipManager
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class JupyterCellRunUserNotifier(val editor: EditorImpl) : Disposable.Default {

 /**
  * Milliseconds of the last balloon; 0 means none yet, so the first throttle check always passes.
  */
 internal var lastTimeShowed: Long = 0
 /**
  * While this is null, submissions show nothing.
  */
 var lastCellRunClickPoint: RelativePoint? = null

 init {
  // The constructor fails if the editor has no notebook; the listener is registered with this
  // notifier as parent, so disposing the notifier removes it.
  editor.notebookOrNull!!.listeners.cellExecutionListeners.addListener(
   object : CellExecutionListener {
    override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
      // Example: a balloon recorded at 1000 and a submission at 2000 give 1000 < 1200, so it is
      // skipped; a submission at 2300 goes on.
      if (System.currentTimeMillis() - lastTimeShowed < FADE_TIMEOUT) return
      val lastPoint = lastCellRunClickPoint ?: return
      val position = lastPoint
      val project = editor.project ?: return
      val virtualFile = editor.notebookFileOrNull?.file ?: return
      val module = ModuleUtilCore.findModuleForFile(virtualFile, project) ?: return
      val startupConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(virtualFile, project) ?: return
      if (startupConfig !is JupyterManagedServerConfig) return

      launchBackground {
       delay(200)
       val jupyterServerConfiguration = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, virtualFile)
       val executionService = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(jupyterServerConfiguration) ?: return@launchBackground
       val state = executionService.state
       // Any other server state ends the coroutine without showing anything.
       if (state !is JupyterServerPackageInstalling) {
        return@launchBackground
       }

       // Set before switching to the EDT, so the throttle window starts once the installing state
       // is found.
       lastTimeShowed = System.currentTimeMillis()

       // Swing components and popups are created and shown on the EDT.
       withContext(Dispatchers.EDT) {
        val component = JLabel(JupyterBundle.message("Jupyter.cell.run,server.packaging.installing"))
        val balloon = JBPopupFactory.getInstance()
         .createBalloonBuilder(component)
         .setFillColor(IdeTooltipManager.getInstance().getTextBackground(false))
         .setFadeoutTime(FADE_TIMEOUT)
         .createBalloon()

        balloon.show(position, Balloon.Position.above)
       }
      }
    }

   },
   this)
 }

 companion object {
  private const val FADE_TIMEOUT = 1200L // ms
  private val MANAGED_SERVER_NOTIFIER_KEY = Key<JupyterCellRunUserNotifier>("MANAGED_SERVER_NOTIFIER_KEY")

  fun install(editor: EditorImpl) {
   val notifier = JupyterCellRunUserNotifier(editor)
   // Disposing the editor disposes the notifier, which also removes its listener.
   Disposer.register(editor.disposable, notifier)
   editor.putUserData(MANAGED_SERVER_NOTIFIER_KEY, notifier)
  }

  fun get(editor: Editor): JupyterCellRunUserNotifier? {
   // Null when install was never called for this editor.
   return editor.getUserData(MANAGED_SERVER_NOTIFIER_KEY)
  }
 }
}
