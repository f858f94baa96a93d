/*
 * Routes script-loader requests from a notebook's web output to a per-session script manager, and
 * keeps that manager in step with the notebook's kernel session. On construction it listens for
 * session creation and deletion on its own notebook file, builds a manager for whatever session
 * already exists, and listens for kernel restarts. Each manager is registered for disposal with
 * the web view client. Loading, restarting and serving scripts are launched through launchIO
 * rather than run on the calling thread. The scriptManager field is the state shared by these
 * listeners.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.FrontToBackScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * The main logic for handling web output messages from the client
 *
 * Cases:
 * 1. When a session is created, a script manager is set up for it
 * 2. During the session one can request scripts by their message type code
 * 3. When session is deleted, we clean up Scripts
 * 4. When kernel are restarted, we update Scripts of the current session
 */
class JupyterScriptMessageProcessor(
    project: Project,
    private val webViewClient: JupyterWebViewClient,
    private val notebookFile: BackedNotebookVirtualFile,
) : JupyterMessageProcessor<FrontToBackScriptMessage>(
    "ScriptManagerMessage", FrontToBackScriptMessage::class.java
) {

    /**
     * Replaced on each session creation and cleared on deletion, so it is null between a deletion
     * and the next creation.
     */
    internal var scriptManager: JupyterWidgetScriptManager? = null

    init {
        JupyterExecutionListener.register(webViewClient, object : JupyterExecutionListener {
            override suspend fun sessionCreated(session: JupyterNotebookSession) {
                // Session events for other notebook files are ignored.
                if (session.virtualFile != notebookFile) return
                initSession(session)
            }

            override suspend fun sessionDeleted(session: JupyterNotebookSession) {
                if (session.virtualFile != notebookFile) return
                scriptManager?.let {
                    thisLogger().trace("Dispose session $session")
                    // Disposes the manager before its parent web view client goes away, and clears
                    // the field so later restart events find no manager.
                    Disposer.dispose(it)
                    scriptManager = null
                }
            }
        })

        // Init session that already exists
        val existsSession = JupyterExecutionManager.getInstance(project, notebookFile).session

        // The session may be null, and a manager is still built with it, so a manager exists even
        // before any session is running.
        initSession(existsSession)

        // On kernel restart, refresh the scripts of the session the manager belongs to
        ApplicationManager.getApplication().messageBus.connect(webViewClient)
            .subscribe(JupyterRestartKernelListener.TOPIC, object : JupyterRestartKernelListener {
                // This parameter shadows the constructor's notebookFile, so the session looked up
                // is that of the restarted notebook.
                override fun inActionPerformed(notebookFile: BackedNotebookVirtualFile) {
                    val jupyterNotebookSession =
                        JupyterExecutionManager.getInstance(project, notebookFile).session ?: return
                    val manager = scriptManager ?: return
                    // Skips restarts of other notebooks and the case where the manager has no
                    // session: a null session id never equals the restarted session's id.
                    if (manager.session?.sessionId != jupyterNotebookSession.sessionId) return
                    thisLogger().trace("Restart kernel  for session " + jupyterNotebookSession)
                    launchIO {
                        manager.restartSessionScripts()
                    }
                }
            })
    }

    override fun process(
        dataFromMessage: FrontToBackScriptMessage,
        buffers: List<String?>,
        metadata: JsonNode
    ) {
        // Messages are matched by their numeric code, and unknown codes are dropped without a
        // reply.
        val scriptCode =
            ScriptLoaderMessageType.entries.firstOrNull { it.code == dataFromMessage.code }
                ?: return
        thisLogger().trace("Requested script code $scriptCode")
        // The request is launched, not awaited, so process returns before the script is served.
        launchIO {
            processScriptRequest(scriptCode, dataFromMessage, this@JupyterScriptMessageProcessor)
        }
    }

    private fun initSession(session: JupyterNotebookSession?) {
        thisLogger().trace("Init script manager for session $session")
        val manager =
            JupyterWidgetScriptManager(webViewClient, notebookFile, session).also {
                Disposer.register(webViewClient, it)
            }
        // The field is set before loading starts, so a deletion or restart during loading already
        // sees this manager.
        scriptManager = manager
        launchIO {
            manager.loadSessionScripts()
        }
    }
}
