/*
 * Routes script-loader messages from a notebook's web view to a widget script manager bound to
 * that notebook's kernel session. The constructor subscribes to project runtime events so a
 * manager is created when a session for this notebook file appears and disposed when it is
 * deleted. It also binds a manager at once for the existing session and listens for
 * application-wide kernel restarts. Incoming messages are matched to a ScriptLoaderMessageType by
 * code and handled on an IO coroutine, which forwards payload fields to whichever manager is
 * current at that moment.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.FrontToBackScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.SourceScriptRequest
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

internal class JupyterScriptMessageProcessor(
  project: Project,
  private val webViewClient: JupyterWebViewClient,
  private val notebookFile: BackedNotebookVirtualFile
) : JupyterMessageProcessor<FrontToBackScriptMessage>("ScriptManagerMessage", FrontToBackScriptMessage::class.java) {
  /**
   * Null after the bound session is deleted; the safe calls in process then turn requests into
   * no-ops.
   */
  private var scriptManager: JupyterWidgetScriptManager? = null

  init {
    // Connecting with webViewClient as parent disconnects this subscription when the web view
    // client is disposed.
    project.messageBus.connect(webViewClient).subscribe(JupyterRuntimeListener.TOPIC, object : JupyterRuntimeListener {
      override fun sessionCreated(session: JupyterNotebookSession) {
        // Events for sessions of other notebooks are ignored by comparing virtual files.
        if (session.virtualFile == notebookFile) {
          initSession(session)
        }
      }

      override fun sessionDeleted(session: JupyterNotebookSession) {
        if (session.virtualFile == notebookFile) {
          scriptManager?.let {
            Logger.getInstance(this::class.java).trace("Dispose session $session")
            // The manager is also registered under webViewClient, so disposing it here releases it
            // before the web view itself goes away.
            Disposer.dispose(it)
            scriptManager = null
          }
        }
      }
    })

    // Binds the session already present at construction, since sessionCreated only reports
    // sessions created later.
    val existsSession = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile)
    initSession(existsSession)

    ApplicationManager.getApplication().messageBus.connect(webViewClient).subscribe(JupyterRestartKernelListener.TOPIC, object : JupyterRestartKernelListener {
      override fun inActionPerformed(notebookFile: BackedNotebookVirtualFile) {
        // The notebookFile parameter shadows the constructor's, so restarts of any notebook reach
        // here; the session-id check below filters them.
        val session = JupyterRuntimeService.getInstance(project).getSession(notebookFile.file) ?: return
        val manager = scriptManager ?: return
        // Only react to restarts of the session this manager is bound to
        if (manager.session?.sessionId == session.sessionId) {
          Logger.getInstance(this::class.java).trace("Restart kernel  for session $session")
          launchIO(JupyterScriptMessageProcessorInActionPerformedClosure2x1(manager))
        }
      }
    })
  }

  override fun process(dataFromMessage: FrontToBackScriptMessage, buffers: List<String>, metadata: JsonNode) {
    // Codes with no matching enum entry are dropped before anything is logged or launched.
    val scriptCode = ScriptLoaderMessageType.entries.firstOrNull { it.code == dataFromMessage.code } ?: return

    Logger.getInstance(JupyterScriptMessageProcessor::class.java).trace("Requested script code $scriptCode")

    launchIO {
      val logger = Logger.getInstance(CoroutineScope::class.java)
      try {
        when (scriptCode) {
          ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceRequest -> {
            // Each cast throws if a field is missing or has another type; the catch below logs
            // that error instead of letting it escape the coroutine.
            val request = SourceScriptRequest(
              moduleName = dataFromMessage.payload["moduleName"] as String,
              moduleVersion = dataFromMessage.payload["moduleVersion"] as String,
              requestId = dataFromMessage.payload["requestId"] as String
            )
            scriptManager?.onRequestWidgetScript(request)
          }
          ScriptLoaderMessageType.IPyWidgets_IsOnline -> {
            val isOnline = dataFromMessage.payload["isOnline"] as Boolean
            scriptManager?.setIsOnline(isOnline)
          }
          ScriptLoaderMessageType.IPyWidgets_Ready -> {
            scriptManager?.initFrontEnd()
          }
          else -> {
            // Reached for enum entries that this processor does not handle.
            logger.warn("Cannot parse script request $scriptCode")
          }
        }
      }
      catch (t: Throwable) {
        logger.error("Error during parse script request: $scriptCode", t)
      }
    }
  }

  /**
   * The new manager is a child of webViewClient, so it is disposed with the web view even if no
   * sessionDeleted event arrives.
   */
  private fun initSession(session: JupyterNotebookSession) {
    Logger.getInstance(JupyterScriptMessageProcessor::class.java).trace("Init script manager for session $session")
    val scriptManager = JupyterWidgetScriptManager(webViewClient, notebookFile, session)
    Disposer.register(webViewClient, scriptManager)
    this.scriptManager = scriptManager
    // The manager is stored in the field before its IO work starts, so messages processed from
    // then on are forwarded to it.
    launchIO(JupyterScriptMessageProcessorInitSessionClosure(scriptManager))
  }
}
