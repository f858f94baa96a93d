package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Service
class JupyterCoroutine(val coroutineScope: CoroutineScope) {

  /**
   * Both child scopes are cancelled together with coroutineScope, so work launched in them never
   * outlives this service.
   */
  val ioScope: CoroutineScope = coroutineScope.childScope(
    name = "Jupyter IO scope",
    context = Dispatchers.IO
  )

  val edtScope: CoroutineScope = coroutineScope.childScope(
    name = "Jupyter EDT scope",
    context = Dispatchers.EDT
  )

  /**
   * Each helper looks up the service on every call rather than caching the scope.
   */
  object Utils {
    val ioScope: CoroutineScope get() = service<JupyterCoroutine>().ioScope

    val edtScope: CoroutineScope get() = service<JupyterCoroutine>().edtScope

    val scope: CoroutineScope get() = service<JupyterCoroutine>().coroutineScope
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
