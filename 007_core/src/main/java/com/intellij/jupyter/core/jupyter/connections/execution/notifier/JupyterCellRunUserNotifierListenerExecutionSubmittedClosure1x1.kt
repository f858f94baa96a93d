/*
 * After a cell run is submitted, this shows a balloon above a given point telling the user the
 * managed Jupyter server is still installing packages. It goes ahead only when the file belongs to
 * a module, the notebook's connection config is managed, and, after a 200 ms pause, the managed
 * server reports the package-installing state. Any other case returns with nothing shown. It
 * records the show time on the notifier, then builds and shows the balloon on the UI thread.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notifier

import com.intellij.ide.IdeTooltipManager
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The class is itself a suspend function of CoroutineScope, so an instance can be passed wherever
 * such a block is expected; the scope argument is not used.
 */
internal class JupyterCellRunUserNotifierListenerExecutionSubmittedClosure1x1(
  private val virtualFile: VirtualFile,
  private val project: Project,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  private val notifier: JupyterCellRunUserNotifier,
  private val position: RelativePoint,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Files outside any module get no notice.
    val module: Module = ModuleUtilCore.findModuleForFile(virtualFile, project) ?: return
    val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(notebookVirtualFile.file, project)

    if (serverConfig !is JupyterManagedServerConfig) {
      return
    }

    // The server state below is read only after this pause, not at the moment the run was
    // submitted.
    delay(200)

    val config = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, notebookVirtualFile.file)
    // A missing provider or no managed server for this configuration ends quietly.
    val managed = JupyterManagedServerExecutionServiceProvider.getInstance()?.getManaged(config) ?: return

    if (managed.state !is JupyterServerPackageInstalling) {
      return
    }

    // The time is stored in epoch milliseconds before switching threads, and before the balloon
    // appears.
    notifier.lastTimeShowed = System.currentTimeMillis()

    // The Swing label and the popup are created and shown on the event dispatch thread.
    withContext(Dispatchers.EDT) {
      val component = JLabel(JupyterBundle.message("Jupyter.cell.run,server.packaging.installing"))
      val balloon = JBPopupFactory.getInstance()
        .createBalloonBuilder(component)
        .setFillColor(IdeTooltipManager.getInstance().getTextBackground(false))
        .setFadeoutTime(1200L) // the notifier's fade timeout
        .createBalloon()
      // No handle to the balloon is kept; it hides itself after the fade-out time set above.
      balloon.show(position, Balloon.Position.above)
    }
  }
}
