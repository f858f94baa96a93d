/*
 * Serves IPyWidgets script locations to the notebook front end over the preview socket, using a
 * provider manager to resolve where each widget module's script comes from. initFrontEnd must run
 * on each front-end init: it resets the provider and the sent-all flag, pushes the base URL, then
 * pushes every known source. Single requests from the front end go through onRequestWidgetScript,
 * which answers the requested module and, if the bulk push has not happened yet, triggers it.
 * Resolved sources are cached by module name, and a CDN entry is kept in preference to any later
 * one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.SourceScriptRequest
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.WidgetScriptSourceProviderManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicBoolean

class JupyterWidgetScriptManager(
  private val socket: JupyterPreviewApiSocket,
  notebookFile: BackedNotebookVirtualFile,
  val session: JupyterNotebookSession?
) : Disposable {
  /**
   * Set once the bulk push has been attempted, whether or not it succeeded; cleared by
   * initFrontEnd so each init pushes the full list again.
   */
  private val allWidgetScriptsSent = AtomicBoolean(false)

  /**
   * Registered as a child disposable, so it is disposed together with this manager even though
   * dispose here does nothing.
   */
  private val scriptProvider: WidgetScriptSourceProviderManager =
    WidgetScriptSourceProviderManager(notebookFile, session).also { Disposer.register(this, it) }

  /**
   * Keyed by module name; CDN entries are never replaced, so they are answered from here without
   * asking the provider again.
   */
  private val widgetSources = ConcurrentSkipListMap<String, WidgetScriptSource>()

  override fun dispose() {

  }

  fun setIsOnline(online: Boolean) {
    logger.info("Set that isOnline for session $session")
    scriptProvider.setIsOnline(online)
  }

  suspend fun initFrontEnd() {
    logger.trace("Start init frontend for session $session")
    scriptProvider.onKernelRestarted()
    allWidgetScriptsSent.set(false)
    sendBaseUrl()
    sendWidgetScriptSources()
  }

  suspend fun onRequestWidgetScript(request: SourceScriptRequest) {
    logger.trace("Fetch $request for session $session")
    kotlin.runCatching {
      sendWidgetSource(request.moduleName, request.moduleVersion, request.requestId)
    }.onFailure {
      logger.info("Failed to send widget sources upon ready for session $session", it)
    }
    // If the bulk push has not happened yet, it is attempted, and the requested module is then
    // sent a second time in finally, even if the bulk push failed.
    if (!allWidgetScriptsSent.get()) {
      try {
        kotlin.runCatching {
          sendWidgetScriptSources()
        }.onFailure {
          logger.info("Failed to send widget sources upon ready for session $session", it)
        }
      }
      finally {
        sendWidgetSource(request.moduleName, request.moduleVersion, request.requestId)
      }
    }
  }

  private suspend fun sendWidgetSource(moduleName: String? = null, moduleVersion: String? = "*", requestId: String? = null) {
    // Modules under the @jupyter scope are not fetched
    if (moduleName == null || moduleName.startsWith("@jupyter")) {
      return
    }

    val cachedValue = widgetSources.get(moduleName)
    if (cachedValue != null && (cachedValue.source == WidgetScriptSource.Source.CDN)) {
      logger.info("Cached script for $moduleName, is ${cachedValue.scriptUri} from ${cachedValue.source}")
      sendToFront(ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceResponse, cachedValue)
      return
    }

    // Placeholder carrying the request id; if the provider throws, this is what the finally block
    // sends, so the front end still gets a response.
    var widgetSource = WidgetScriptSource(moduleName, requestId = requestId)
    try {
      logger.info("Fetch Script for $moduleName")
      widgetSource = scriptProvider.getWidgetScriptSource(moduleName, moduleVersion)
      if (widgetSource.scriptUri != null) {
        // The cache is only updated when an entry for the module already exists and is not from a
        // CDN; a module with no entry is not added here.
        widgetSources[widgetSource.moduleName]?.source?.let {
          if (it != WidgetScriptSource.Source.CDN) {
            widgetSources[widgetSource.moduleName] = widgetSource
          }
        }
      }
    }
    catch (ex: Exception) {
      logger.warn("Failed to get widget source due to an error", ex)
    }
    finally {
      logger.info("Script for $moduleName, is ${widgetSource.scriptUri} from ${widgetSource.source}")
      sendToFront(ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceResponse, widgetSource)
    }
  }

  private suspend fun sendWidgetScriptSources() {
    if (allWidgetScriptsSent.get()) {
      logger.trace("All scripts are sent already, skipped")
      return
    }

    try {
      // This local list shadows the cache field, which is reached below through
      // this.widgetSources.
      val widgetSources = scriptProvider.getWidgetScriptSources()
      logger.info("Calculated the next script sources ${widgetSources.size}, type: ${widgetSources.firstOrNull()?.source}")
      logger.trace("Calculated scripts: ${widgetSources.joinToString(", ") { it.scriptUri ?: "" }}")
      widgetSources.forEach {
        if (this.widgetSources[it.moduleName]?.source != WidgetScriptSource.Source.CDN) {
          this.widgetSources[it.moduleName] = it
        }
        sendToFront(ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceResponse, it)
      }
    }
    catch (ex: Exception) {
      logger.warn("Failed to fetch script sources", ex)
    }
    finally {
      // Set in finally, so a failed fetch is not retried until the next initFrontEnd.
      allWidgetScriptsSent.set(true)
    }
  }

  private fun sendToFront(code: ScriptLoaderMessageType, payload: Any?){
    logger.trace("Send to front code:$code, payload: $payload")
    socket.setWidgetScriptResponse(code, payload)
  }

  private fun sendBaseUrl() {
    // Nothing is sent when the provider has no base URL.
    val baseUrl = scriptProvider.baseUrl ?: return
    sendToFront(ScriptLoaderMessageType.IPyWidgets_BaseUrlResponse, baseUrl)
  }

  companion object {
    val logger: Logger = thisLogger()
  }
}
