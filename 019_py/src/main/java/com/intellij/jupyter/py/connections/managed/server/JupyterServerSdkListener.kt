/*
 * Reacts to a module's Python SDK being replaced while that module has a running managed server.
 * It looks the server up through getServer, asks the user in a background coroutine whether to
 * terminate or detach it, and passes that choice to stopOrDetach. All three steps are injected, so
 * this class holds no state of its own.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.python.sdk.PySdkListener

class JupyterServerSdkListener(
  private val getServer: (Module) -> JupyterRuntimeManagedServerInfo?,
  private val stopOrDetach: suspend (JupyterRuntimeManagedServerInfo, ProcessCloseConfirmation) -> Unit,
  private val askUser: suspend (title: @NlsContexts.DialogTitle String, message: @NlsContexts.DialogMessage String) -> ProcessCloseConfirmation,
) : PySdkListener {
  /**
   * Only prevSdk is checked, so removing the SDK (newSdk null) also triggers the prompt whenever a
   * server is found.
   */
  override fun moduleSdkUpdated(module: Module, prevSdk: Sdk?, newSdk: Sdk?) {
    // Only react when the module had an SDK before
    if (prevSdk == null) return

    // Check if this module has a running managed server
    val jupyterRuntimeManagedServerInfo: JupyterRuntimeManagedServerInfo = getServer(module) ?: return

    // The listener returns at once, and the dialog and the stop or detach run later in the
    // background.
    launchBackground {
      // Show dialog asking whether to terminate or detach
      val decision = askUser(
        JupyterBundle.message("dialog.sdk.replaced.title"),
        JupyterBundle.message("dialog.sdk.replaced.massage", jupyterRuntimeManagedServerInfo.displayName)
      )

      // The decision is forwarded exactly as askUser returned it, and its handling is left to
      // stopOrDetach.
      stopOrDetach(jupyterRuntimeManagedServerInfo, decision)
    }
  }
}
