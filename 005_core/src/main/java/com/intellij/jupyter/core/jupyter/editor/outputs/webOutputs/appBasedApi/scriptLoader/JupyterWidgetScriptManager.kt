/*
 * Resolves widget script locations through a provider manager and sends them to a notebook web
 * view, both as answers to single module requests and as one batch per kernel start. Every message
 * goes through the sendResponse callback that one of the public constructors builds. widgetSources
 * caches results by module name, and a CDN entry there is never replaced. initFrontEnd clears the
 * sent flag before it sends the batch, so a restart sends everything again. onRequestWidgetScript
 * sends the batch only if it has not gone out yet.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.SourceScriptRequest
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.WidgetScriptSourceProviderManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicBoolean

class JupyterWidgetScriptManager private constructor(
  private val sendResponse: (ScriptLoaderMessageType, Any?) -> Unit,
  notebookFile: BackedNotebookVirtualFile,
  val session: JupyterNotebookSession?,
) : Disposable {
  /**
   * Answers through the web view client; both public constructors differ only in which socket the
   * callback calls.
   */
  constructor(socket: JupyterWebViewClient, notebookFile: BackedNotebookVirtualFile, session: JupyterNotebookSession?)
    : this({ code, payload -> socket.setWidgetScriptResponse(code, payload) }, notebookFile, session)

  /** Answers through the web page's preview socket. */
  constructor(socket: JupyterPreviewApiSocket, notebookFile: BackedNotebookVirtualFile, session: JupyterNotebookSession?)
    : this({ code, payload -> socket.setWidgetScriptResponse(code, payload) }, notebookFile, session)

  /**
   * Set in the finally of sendWidgetScriptSources even when fetching fails, so a failed batch is
   * not retried until initFrontEnd clears it.
   */
  private val allWidgetScriptsSent = AtomicBoolean(false)
  private val scriptProvider: WidgetScriptSourceProviderManager
  /**
   * Concurrent map keyed by module name; a CDN entry, once stored, is served from here and never
   * overwritten.
   */
  private val widgetSources = ConcurrentSkipListMap<String, WidgetScriptSource>()

  init {
    val manager = WidgetScriptSourceProviderManager(notebookFile, session)
    // Ties the provider manager's disposal to this object, which is why dispose itself has nothing
    // to release.
    Disposer.register(this, manager)
    scriptProvider = manager
  }

  override fun dispose() {}

  fun setIsOnline(online: Boolean) {
    logger.info("Set that isOnline for session $session")
    scriptProvider.setIsOnline(online)
  }

  suspend fun initFrontEnd() {
    logger.trace("Start init frontend for session $session")
    // The provider is told about the restart before the flag is cleared and the batch is sent.
    scriptProvider.onKernelRestarted()
    allWidgetScriptsSent.set(false)
    sendBaseUrl()
    sendWidgetScriptSources()
  }

  suspend fun onRequestWidgetScript(request: SourceScriptRequest) {
    logger.trace("Fetch $request for session $session")
    try {
      // The requester is answered first; if the batch is still unsent, it is sent and the same
      // request is answered a second time in the finally, even when the batch fails.
      sendWidgetSource(request.moduleName, request.moduleVersion, request.requestId)
    }
    catch (ex: Throwable) {
      logger.info("Failed to send widget sources upon ready for session $session", ex)
    }
    if (!allWidgetScriptsSent.get()) {
      try {
        sendWidgetScriptSources()
      }
      catch (ex: Throwable) {
        logger.info("Failed to send widget sources upon ready for session $session", ex)
      }
      finally {
        sendWidgetSource(request.moduleName, request.moduleVersion, request.requestId)
      }
    }
  }

  private suspend fun sendWidgetSource(
    moduleName: String? = null,
    moduleVersion: String? = "*",
    requestId: String? = null,
  ) {
    // Null names and names starting with "@jupyter" get no response at all.
    if (moduleName == null || moduleName.startsWith("@jupyter")) return
    val cached = widgetSources[moduleName]
    // Only CDN entries end the lookup here; any other cached entry is fetched again on every
    // request.
    if (cached != null && cached.source == WidgetScriptSource.Source.CDN) {
      logger.info("Cached script for $moduleName, is ${cached.scriptUri} from ${cached.source}")
      sendToFront(ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceResponse, cached)
      return
    }
    // Placeholder with no scriptUri but the request id; if the provider throws, this is what the
    // finally sends.
    var widgetSource = WidgetScriptSource(moduleName = moduleName, requestId = requestId)
    try {
      logger.info("Fetch Script for $moduleName")
      widgetSource = scriptProvider.getWidgetScriptSource(moduleName, moduleVersion ?: "*")
      if (widgetSource.scriptUri != null) {
        // Only an already known, non-CDN entry is replaced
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
      val sources = scriptProvider.getWidgetScriptSources()
      val count = sources.size
      val first = sources.firstOrNull()
      logger.info("Calculated the next script sources $count, type: ${first?.source}")
      logger.trace("Calculated scripts: ${sources.joinToString(", ") { it.scriptUri ?: "" }}")
      for (widgetSource in sources) {
        // Absent and non-CDN entries are overwritten, but each source is sent whether or not it
        // was stored.
        if (widgetSources[widgetSource.moduleName]?.source != WidgetScriptSource.Source.CDN) {
          widgetSources[widgetSource.moduleName] = widgetSource
        }
        sendToFront(ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceResponse, widgetSource)
      }
    }
    catch (ex: Exception) {
      logger.warn("Failed to fetch script sources", ex)
    }
    finally {
      allWidgetScriptsSent.set(true)
    }
  }

  private fun sendToFront(code: ScriptLoaderMessageType, payload: Any?) {
    logger.trace("Send to front code:$code, payload: $payload")
    // The callback is handed to launchBackground rather than called on the current thread.
    launchBackground { sendResponse(code, payload) }
  }

  private fun sendBaseUrl() {
    val baseUrl = scriptProvider.getBaseUrl()
    // Without a base URL, no base URL message is sent.
    if (baseUrl == null) return
    sendToFront(ScriptLoaderMessageType.IPyWidgets_BaseUrlResponse, baseUrl)
  }

  companion object {
    val logger: Logger = Logger.getInstance(
      Companion::class.java
    )
  }
}
