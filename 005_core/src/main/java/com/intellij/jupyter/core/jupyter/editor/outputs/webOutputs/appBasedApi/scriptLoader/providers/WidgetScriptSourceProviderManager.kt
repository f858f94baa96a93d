/*
 * Collects widget script sources for a notebook from an ordered list of providers: the CDN service
 * comes first, followed by at most one of a local or remote provider chosen from the session.
 * Lookups go through the providers in order and take the first non-null answer. Each result is
 * logged and reported to usage statistics as found or missing. The online state from setIsOnline
 * is passed to single-module lookups, and kernel restarts are forwarded to every provider.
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
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.sdkHomePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.Disposer

internal class WidgetScriptSourceProviderManager(
  val notebookFile: BackedNotebookVirtualFile,
  session: JupyterNotebookSession?
) : Disposable {
  companion object {
    val logger = thisLogger()
  }

  /**
   * Stays null until setIsOnline is first called, so providers may receive an unknown online
   * state.
   */
  private val isWebViewOnline = AtomicProperty<Boolean?>(null)
  // Local provider is used when the kernel has an SDK home; otherwise scripts come from the remote kernel
  private val scriptProviders = listOfNotNull(
    service<CDNWidgetScriptSourceProvider>(),
    session.takeIf { it?.sdkHomePath != null && it?.kernelName != "kotlin" }?.let {
      LocalWidgetScriptSourceProvider(notebookFile, it).also {
        Disposer.register(this, it)
      }
    },
    session.takeIf { it?.kernelName != "kotlin" && it?.sdkHomePath == null }?.let {
      RemoteWidgetScriptSourceProvider(it).also {
        Disposer.register(this, it)
      }
    }
  )

  override fun dispose() {}

  fun setIsOnline(online: Boolean) {
    isWebViewOnline.set(online)
  }

  fun getBaseUrl(): String? {
    // The CDN provider is first in the list, so its base URL wins whenever it returns one.
    return scriptProviders.firstNotNullOfOrNull { it.getBaseUrl() }
  }

  suspend fun getWidgetScriptSources(): List<WidgetScriptSource> {
    return scriptProviders.flatMap {
      it.getWidgetScriptSources()
    }.filter { checkAndLogUsageWidget(it, null) }
  }

  suspend fun getWidgetScriptSource(moduleName: String, moduleVersion: String): WidgetScriptSource {
    // asSequence keeps the lookup lazy, so later providers are not queried once one returns a
    // source; a provider that throws is logged and skipped rather than failing the lookup.
    val scriptSource = scriptProviders.asSequence().firstNotNullOfOrNull {
      try {
        it.getWidgetScriptSource(moduleName, moduleVersion, isWebViewOnline.get())
      }
      catch (e: Throwable) {
        logger.info("Cannot request widget from ${it::class.java.name}", e)
        null
      }
    } ?: WidgetScriptSource(moduleName)
    checkAndLogUsageWidget(scriptSource, moduleVersion)
    return scriptSource
  }

  private fun checkAndLogUsageWidget(
    scriptSource: WidgetScriptSource,
    moduleVersion: String?,
  ): Boolean {
    val moduleName = scriptSource.moduleName
    return if (scriptSource.scriptUri.isNullOrEmpty()) {
      logger.warn("Script source for Widget $moduleName@$moduleVersion not found")
      JupyterFeatureCollectorManager.getInstance().collectWidgetError(notebookFile.originFile, moduleName)
      false
    }
    else {
      logger.info("Script source for Widget $moduleName@$moduleVersion was found from source ${scriptSource.source} on URI ${scriptSource.scriptUri}")
      JupyterFeatureCollectorManager.getInstance().collectWidgetUsed(notebookFile.originFile, moduleName, scriptSource.source)
      true
    }
  }

  fun onKernelRestarted() {
    // Every provider is notified, including the shared CDN service.
    scriptProviders.forEach { it.onKernelRestarted() }
  }
}
