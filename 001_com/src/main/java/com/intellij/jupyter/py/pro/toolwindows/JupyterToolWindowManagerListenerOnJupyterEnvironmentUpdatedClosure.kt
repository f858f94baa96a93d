/*
 * A suspending callable that, when invoked, sets the given tool window's icon to the info icon
 * taken from the listener's icon holder.
 */
package com.intellij.jupyter.py.pro.toolwindows

import com.intellij.openapi.wm.ToolWindow
import kotlinx.coroutines.CoroutineScope

internal class JupyterToolWindowManagerListenerOnJupyterEnvironmentUpdatedClosure(
  private val toolWindow: ToolWindow,
  private val listener: JupyterToolWindowManagerListener
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    toolWindow.setIcon(listener.icon.infoIcon)
  }
}
