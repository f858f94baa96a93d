/*
 * Routes script-loader messages from a widget front end to a JupyterWidgetScriptManager and keeps
 * that manager in step with this notebook's kernel session. On construction it subscribes to
 * session creation and deletion, adopts any session that already exists, and listens for kernel
 * restarts; these events create, dispose or re-initialise the manager. Incoming messages are
 * matched by code and handed to launchBackground, and each handler skips its call when no manager
 * exists yet. Both subscriptions and every manager are tied to the lifetime of the frontEndApi
 * Disposable.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.FrontToBackScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.SourceScriptRequest
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * The manager factory lets each public constructor choose which front end the manager answers
 * through, while the rest of the logic stays shared.
 */
internal class JupyterScriptMessageProcessor private constructor(
  project: Project,
  private val frontEndApi: Disposable,
  private val notebookFile: BackedNotebookVirtualFile,
  private val newScriptManager: (JupyterNotebookSession) -> JupyterWidgetScriptManager,
) : JupyterMessageProcessor<FrontToBackScriptMessage>("ScriptManagerMessage", FrontToBackScriptMessage::class.java) {
  /**
   * Answers through the preview API socket.
   */
  constructor(project: Project, frontEndApi: JupyterPreviewApiSocket, notebookFile: BackedNotebookVirtualFile)
    : this(project, frontEndApi, notebookFile, { JupyterWidgetScriptManager(frontEndApi, notebookFile, it) })

  /** Answers through a notebook editor's web view client. */
  constructor(project: Project, webViewClient: JupyterWebViewClient, notebookFile: BackedNotebookVirtualFile)
    : this(project, webViewClient, notebookFile, { JupyterWidgetScriptManager(webViewClient, notebookFile, it) })

  /**
   * Null until a session for notebookFile is seen, and null again after that session is deleted.
   */
  private var scriptManager: JupyterWidgetScriptManager? = null

  init {
    project.messageBus.connect(frontEndApi).subscribe(JupyterRuntimeService.Listener.TOPIC, object : JupyterRuntimeService.Listener {
      override fun sessionCreated(session: JupyterNotebookSession) {
        // The project-wide topic reports sessions of every notebook, so only sessions backed by
        // this file are adopted.
        if (session.virtualFile == notebookFile) {
          initSession(session)
        }
      }

      override fun sessionDeleted(session: JupyterNotebookSession) {
        if (session.virtualFile == notebookFile) {
          scriptManager?.let {
            logger.trace("Dispose session $session")
            // Disposing before clearing the field means later messages find no manager and do
            // nothing.
            Disposer.dispose(it)
            scriptManager = null
          }
        }
      }
    })

    // The topic reports only sessions created after subscribing, so a session that was already
    // running is picked up here.
    val existsSession = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile)
    existsSession?.let { initSession(it) }

    ApplicationManager.getApplication().messageBus.connect(frontEndApi)
      .subscribe(JupyterRestartKernelListener.TOPIC, object : JupyterRestartKernelListener {
        // This parameter shadows the constructor's notebookFile; the session is matched below by
        // session id, not by file.
        override fun inActionPerformed(notebookFile: BackedNotebookVirtualFile) {
          val jupyterSession = JupyterRuntimeService.getInstance(project).getSession(notebookFile.file) ?: return
          val manager = scriptManager ?: return

          // process event only for current session
          if (manager.session?.sessionId != jupyterSession.sessionId) return

          logger.trace("Restart kernel  for session $jupyterSession")
          launchBackground { manager.initFrontEnd() }
        }
      })
  }

  override fun process(dataFromMessage: FrontToBackScriptMessage, buffers: List<String>, metadata: JsonNode) {
    // Codes with no matching ScriptLoaderMessageType entry are dropped without a log.
    val scriptCode = ScriptLoaderMessageType.entries.find { it.code == dataFromMessage.code } ?: return
    logger.trace("Requested script code $scriptCode")
    launchBackground {
      try {
        when (scriptCode) {
          ScriptLoaderMessageType.IPyWidgets_IsOnline -> {
            // A missing or non-Boolean "isOnline" value makes this cast throw, which the catch
            // below logs.
            val isOnline = dataFromMessage.payload["isOnline"] as Boolean
            scriptManager?.setIsOnline(isOnline)
          }

          ScriptLoaderMessageType.IPyWidgets_Ready -> {
            scriptManager?.initFrontEnd()
          }

          ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceRequest -> {
            // Each of the three payload fields must be a String, or the cast throws and the
            // request is logged as an error.
            val request = SourceScriptRequest(
              dataFromMessage.payload["moduleName"] as String,
              dataFromMessage.payload["moduleVersion"] as String,
              dataFromMessage.payload["requestId"] as String,
            )
            scriptManager?.onRequestWidgetScript(request)
          }

          else -> {
            logger.warn("Cannot parse script request $scriptCode")
          }
        }
      }
      catch (t: Throwable) {
        logger.error("Error during parse script request: $scriptCode", t)
      }
    }
  }

  private fun initSession(session: JupyterNotebookSession) {
    logger.trace("Init script manager for session $session")
    val manager = newScriptManager(session)
    // Registering under frontEndApi disposes the manager with the front end even if sessionDeleted
    // never arrives.
    Disposer.register(frontEndApi, manager)
    scriptManager = manager
    launchBackground {
      manager.initFrontEnd()
    }
  }

  companion object {
    val logger: Logger = thisLogger()
  }
}
