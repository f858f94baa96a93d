/*
 * An application service that owns a coroutine scope and two child scopes, one bound to the IO
 * dispatcher and one to the EDT dispatcher. Utils looks up the service, so callers can reach these
 * scopes without a reference to it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Service
class JupyterCoroutine(val coroutineScope: CoroutineScope) {

  /**
   * Child scopes are cancelled when the service's parent scope is cancelled.
   */
  val ioScope: CoroutineScope = coroutineScope.childScope(
    name = "Jupyter IO scope",
    context = Dispatchers.IO
  )

  val edtScope: CoroutineScope = coroutineScope.childScope(
    name = "Jupyter EDT scope",
    context = Dispatchers.EDT
  )

  object Utils {
    fun getIoScope(): CoroutineScope = service<JupyterCoroutine>().ioScope

    fun getEdtScope(): CoroutineScope = service<JupyterCoroutine>().edtScope

    fun getScope(): CoroutineScope = service<JupyterCoroutine>().coroutineScope
  }
}
