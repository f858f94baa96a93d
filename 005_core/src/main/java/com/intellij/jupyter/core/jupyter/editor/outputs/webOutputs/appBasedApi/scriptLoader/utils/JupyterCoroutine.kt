package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Service
class JupyterCoroutine(coroutineScope: CoroutineScope) {
    val coroutineScope: CoroutineScope = coroutineScope
    /**
     * Both child scopes are cancelled together with the service scope; this one uses the IO
     * dispatcher for blocking work.
     */
    val ioScope: CoroutineScope = coroutineScope.childScope(name = "Jupyter IO scope", context = Dispatchers.IO)
    /**
     * Work launched here runs on the UI thread.
     */
    val edtScope: CoroutineScope = coroutineScope.childScope(name = "Jupyter EDT scope", context = Dispatchers.EDT)

    /**
     * Each access resolves the application-level service, so an application instance must already
     * exist.
     */
    object Utils {
        val ioScope: CoroutineScope
            get() {
                return ApplicationManager.getApplication().service<JupyterCoroutine>().ioScope
            }

        val edtScope: CoroutineScope
            get() {
                return ApplicationManager.getApplication().service<JupyterCoroutine>().edtScope
            }
        val scope: CoroutineScope
            get() {
                return ApplicationManager.getApplication().service<JupyterCoroutine>().coroutineScope
            }

    }
}

/**
 * Launches [block] in the service's IO scope, so it is cancelled with the application.
 */
fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = JupyterCoroutine.Utils.ioScope.launch(block = block)

/**
 * Launches [block] on the UI thread in the service's EDT scope.
 */
fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job = JupyterCoroutine.Utils.edtScope.launch(block = block)

/**
 * Launches [block] in the service's IO scope (as [launchBackground]), for I/O work off the UI thread.
 */
fun launchIO(block: suspend CoroutineScope.() -> Unit): Job = JupyterCoroutine.Utils.ioScope.launch(block = block)
