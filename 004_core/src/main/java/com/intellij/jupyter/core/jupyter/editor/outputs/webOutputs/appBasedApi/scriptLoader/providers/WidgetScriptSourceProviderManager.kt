/*
 * Finds where the script for a notebook widget can be loaded from by asking an ordered list of
 * providers. A CDN service always comes first. A local provider follows when the session has an
 * SDK home path, and a remote provider when it has none; a Kotlin kernel gets neither. Each lookup
 * takes the online state last given to setIsOnline. Every result is logged and reported to feature
 * usage statistics as used or as an error. Providers built here are registered as disposable
 * children, so they are disposed with the manager.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.cdn.CDNWidgetScriptSourceProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.IWidgetScriptSourceProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local.LocalWidgetScriptSourceProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.remote.RemoteWidgetScriptSourceProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.getSdkHomePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.Disposer

class WidgetScriptSourceProviderManager(val notebookFile: BackedNotebookVirtualFile,
                                        session: JupyterNotebookSession?) : Disposable.Default {

  /**
   * Stays null until setIsOnline is called, so lookups made before that pass null to the
   * providers.
   */
  private val isWebViewOnline = AtomicProperty<Boolean?>(null)

  // Local provider is used when the session has a local SDK, remote provider otherwise; Kotlin kernels use neither
  private val scriptProviders: List<IWidgetScriptSourceProvider> = listOf(
    ApplicationManager.getApplication().getService(CDNWidgetScriptSourceProvider::class.java),
    if (session != null && session.sdkHomePath != null && session.kernelName != "kotlin")
      LocalWidgetScriptSourceProvider(notebookFile, session)
        .also { Disposer.register(this, it) }
    else null,
    if (session != null && session.kernelName != "kotlin" && session.sdkHomePath == null)
      RemoteWidgetScriptSourceProvider(session)
        .also { Disposer.register(this, it) }
    else null
  ).mapNotNull { it }

  fun setIsOnline(online: Boolean) = isWebViewOnline.set(online)

  /**
   * Takes the first non-null base URL in list order, so the CDN provider's URL wins whenever it
   * has one.
   */
  fun getBaseUrl() = scriptProviders.firstNotNullOfOrNull { it.baseUrl }

  /**
   * Merges every provider's sources and reports each one. Entries with no script URI are dropped
   * after being reported as errors.
   */
  suspend fun getWidgetScriptSources() = scriptProviders
    .flatMap { it.getWidgetScriptSources() }
    .filter { checkAndLogUsageWidget(it) }

  /**
   * Reads the online state once, so every provider sees the same value. If no provider answers,
   * the result is a source holding only the module name, which is then reported as a widget error.
   */
  suspend fun getWidgetScriptSource(moduleName: String,
                                    moduleVersion: String): WidgetScriptSource = (isWebViewOnline.get()).let { isWebViewOnline ->
    scriptProviders.firstNotNullOfOrNull {
      try {
        // An exception from one provider is logged at info level and counted as no answer, so the
        // next provider is tried.
        it.getWidgetScriptSource(moduleName, moduleVersion, isWebViewOnline)
      }
      catch (e: Throwable) {
        Logger.getInstance(WidgetScriptSourceProviderManager::class.java).info("Cannot request widget from ${it::class.java.name}", e)
        null
      }
    } ?: WidgetScriptSource(moduleName)
  }.apply { checkAndLogUsageWidget(this, moduleVersion) }

  /**
   * Returns true only for a non-empty script URI. moduleVersion only feeds the log text, which
   * shows "null" when called from the list path.
   */
  private fun checkAndLogUsageWidget(source: WidgetScriptSource, moduleVersion: String? = null): Boolean {
    val moduleName = source.moduleName
    val scriptUri = source.scriptUri
    if (scriptUri.isNullOrEmpty()) {
      Logger.getInstance(WidgetScriptSourceProviderManager::class.java).warn("Script source for Widget $moduleName@$moduleVersion not found")
      JupyterFeatureCollectorManager.getInstance().collectWidgetError(notebookFile.originFile, moduleName)
      return false
    } else {
      Logger.getInstance(WidgetScriptSourceProviderManager::class.java).info("Script source for Widget $moduleName@$moduleVersion was found from source ${source.source} on URI ${source.scriptUri}")
      JupyterFeatureCollectorManager.getInstance().collectWidgetUsed(notebookFile.originFile, moduleName, source.source)
      return true
    }
  }

  fun onKernelRestarted() {
    // Passes the restart on to every provider, in list order.
    scriptProviders.forEach { it.onKernelRestarted() }
  }
}
